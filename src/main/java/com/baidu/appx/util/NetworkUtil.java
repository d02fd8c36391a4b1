/*
 * Answers connectivity questions using the application context from PackageUtil, and opens URL
 * connections through the system's default HTTP proxy when the active network is mobile and a
 * proxy host and port are set. It also hands out one lazily created cached thread pool for network
 * work. It maps the current radio or connection type to small integer codes.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkUtil {

    public static URLConnection openConnection(URL url) throws IOException {
        // A proxied connection is used only when usesMobileProxy holds. The host and port are read
        // again and checked before the Proxy is built; otherwise a direct connection is opened.
        if (usesMobileProxy()) {
            String proxyHost = android.net.Proxy.getDefaultHost();
            int port = android.net.Proxy.getDefaultPort();
            if (!TextUtils.isEmpty(proxyHost) && port != -1) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
                return url.openConnection(proxy);
            }
        }

        return url.openConnection();
    }

    public static boolean usesMobileProxy() {
        // The context must be non-null here, because getSystemService is called on it directly.
        Context context = PackageUtil.getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or Wi-Fi, means no proxy; of the remaining types only mobile can use
        // one, and any other type returns false.
        if (networkInfo == null || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return hasDefaultProxy();
            }
            return false;
        }
    }

    public static boolean isNetworkAvailable() {
        Context context = PackageUtil.getAppContext();
        // Without a context the network is assumed to be available, while a missing
        // ConnectivityManager counts as unavailable.
        if (context == null) {
            return true;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    private static boolean hasDefaultProxy() {
        return !TextUtils.isEmpty(android.net.Proxy.getDefaultHost()) && android.net.Proxy.getDefaultPort() != -1;
    }

    private static ExecutorService executor = null;

    /**
     * Created on the first call, and the same pool is returned afterwards; initExecutor only
     * forces that first creation.
     */
    public static ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }

        return executor;
    }

    public static void initExecutor() {
        getExecutor();
    }

    public static int getNetworkType() {
        Context context = PackageUtil.getAppContext();

        // Like getNetworkTypeCategory, this needs a non-null application context.
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int networktype = telephonyManager.getNetworkType();
        int res = 0;
        // GPRS and EDGE give 1, CDMA gives 2 and LTE gives 8; every other radio type, such as
        // HSDPA, leaves the default 0.
        switch (networktype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                res = 1;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                res = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                res = 8;
                break;
        }

        return res;
    }

    public static int getNetworkTypeCategory() {
        Context context = PackageUtil.getAppContext();
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return 0;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return 0;
        }

        // The type name is compared with the plain strings WIFI and MOBILE; any other name gives
        // 0.
        String type = networkInfo.getTypeName();
        if ("WIFI".equals(type)) {
            return 1;
        } else if ("MOBILE".equals(type)) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            int networktype = telephonyManager.getNetworkType();
            // Mobile radio types fall into three groups returning 2, 3 and 4; for example UMTS
            // returns 3, LTE returns 4, and an unlisted type returns 0.
            switch (networktype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 4;
                default:
                    return 0;
            }
        }

        return 0;
    }
}
