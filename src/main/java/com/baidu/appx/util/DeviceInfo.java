/*
 * Reads device and environment facts for other code: the SIM and device ids, Android ID, Wi-Fi
 * MAC, screen size and orientation, the network code from the SIM, the model, the OS release, and
 * whether an su binary exists. Most getters turn a missing value or a thrown exception into ""
 * instead of null. Every method stands alone except isRooted, which keeps its last answer in
 * rootState.
 */
package com.baidu.appx.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Description : get device info
 */
public class DeviceInfo {

  public static String getImsi(Context ctx) {
    try {
      TelephonyManager phoneManager = (TelephonyManager)
          ctx.getSystemService(Context.TELEPHONY_SERVICE);
      // Any exception, such as a refused phone-state permission, gives "", the same as a null id.
      String imsi = phoneManager.getSubscriberId();
      if (imsi == null) {
        imsi = "";
      }
      return imsi;
    } catch (Exception e) {
      return "";
    }
  }

  public static String getImei(Context ctx) {
    // Like getImsi, a refusal (no phone-state permission, or a platform that keeps the id from
    // apps) gives "".
    try {
      TelephonyManager telManager = (TelephonyManager)
          ctx.getSystemService(Context.TELEPHONY_SERVICE);
      String imei = telManager.getDeviceId();
      if (imei == null) {
        imei = "";
      }
      return imei;
    } catch (Exception e) {
      return "";
    }
  }

  public static String getAndroidId(Context ctx) {
    ContentResolver cr = ctx.getContentResolver();
    // Unlike the other getters, this one neither catches exceptions nor swaps null for "". The
    // caller gets whatever Secure.getString returns.
    String androidID = Secure.getString(cr, Secure.ANDROID_ID);
    return androidID;
  }

  public static String getMacAddress(Context context) {
    WifiManager wifiMgr = (WifiManager) context.getSystemService(
      Context.WIFI_SERVICE);
    // Each missing step (no Wi-Fi service, no connection info, no MAC) gives "".
    if (wifiMgr == null) {
      return "";
    }
    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
    if (wifiInfo == null) {
      return "";
    }
    String mac = wifiInfo.getMacAddress();
    if (mac == null) {
      return "";
    }
    return mac;
  }

  /**
   * get screen orientation
   * return: 1 - landscape, 0 - portrait
   */
  public static int getOrientation(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    int width = dm.widthPixels;
    int height = dm.heightPixels;
    // Only a strictly taller screen counts as portrait, so a square 1080×1080 display reports 1
    // (landscape).
    if (height > width) {
      return 0; // portrait
    }
    return 1; // landscape
  }

  public static boolean isLandscape(Context context) {
    if (getOrientation(context) == 1) {
      return true;
    }
    return false;
  }

  public static int getScreenWidth(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    return dm.widthPixels;
  }

  public static int getScreenHeight(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    return dm.heightPixels;
  }

  public static String getMnc(Context ctx) {
    TelephonyManager tel = (TelephonyManager)
        ctx.getSystemService(Context.TELEPHONY_SERVICE);
    // The SIM operator string is the 3-digit country code followed by the network code. For
    // "310260" this returns "260".
    String networkOperator = tel.getSimOperator();
    if (!TextUtils.isEmpty(networkOperator)) {
      try {
        // The code must be a number, and is returned as given, so leading zeros stay ("01").
        String mnc = networkOperator.substring(3);
        // A string of 3 characters or fewer makes substring or parseInt throw, so it gives "". A
        // network part longer than 3 digits also gives "".
        Integer.parseInt(mnc);
        if(mnc.length() > 3)
          return "";
        else
          return mnc;
      } catch(Exception e) {
        return "";
      }
    } else {
      return "";
    }
  }

  /**
   * 获取设备的型号
   *
   * @return 设备型号
   */
  public static String getModel() {
    String model = android.os.Build.MODEL;
    if (model == null) {
      model = "";
    }
    return model;
  }

  /**
   * 获取Android版本号
   *
   * @return Android版本号
   */
  public static String getOsRelease() {
    String release = android.os.Build.VERSION.RELEASE;
    if (release == null) {
      release = "";
    }
    return release;
  }

  static int rootState = -1;

  /**
   * Checks two fixed paths on every call instead of using the cached value. If the first call
   * throws, rootState stays -1 and the result is false.
   */
  public static boolean isRooted() {
    try {
      if ((new File("/system/bin/su")).exists() || (new File("/system/xbin/su")).exists()) {
        rootState = 1;
      } else {
        rootState = 0;
      }
    } catch (Exception e) {
      /**
       * 判断异常时保留rootState原有的值
       */
    }
    return (rootState == 1);
  }

}
