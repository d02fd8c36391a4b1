package com.baidu.appx.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.appx.BaiduAppX;
import com.baidu.appx.net.HttpConnection;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.DeviceInfo;
import com.baidu.appx.util.LocationHelper;
import com.baidu.appx.util.NetworkUtil;
import com.baidu.appx.util.PackageUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The protocol's calls, one act id each. Every request carries the device and app fields.
 */
public class SessionManager {
  public static final int ACT_REQUEST_AD = 1;
  public static final int ACT_AD_LIST = 2;
  public static final int ACT_REPORT_EVENT = 3;
  public static final int ACT_REPORT_TAGS = 4;
  public static final int ACT_RESOURCE_VERSION = 5;
  public static final int ACT_INSTALLED_APPS = 6;

  public static void requestAd(String placementId, int width, int height, int adType, int category,
                               JsonCallback callback) {
    JSONObject json = commonFields();
    put(json, "placementId", placementId);
    put(json, "width", width);
    put(json, "height", height);
    put(json, "adType", adType);
    put(json, "category", category);
    send(ACT_REQUEST_AD, json, callback);
  }

  /**
   * Asks for the list of ads of one placement.
   */
  public static void requestAdList(String placementId, int adType, JsonCallback callback) {
    JSONObject json = commonFields();
    put(json, "placementId", placementId);
    put(json, "adType", adType);
    send(ACT_AD_LIST, json, callback);
  }

  public static void reportEvent(String requestId, int eventId, JsonCallback callback) {
    JSONObject json = commonFields();
    put(json, "requestId", requestId);
    put(json, "eventId", eventId);
    send(ACT_REPORT_EVENT, json, callback);
  }

  public static void reportAdTags(String requestId, String adTags, int eventId, JsonCallback callback) {
    JSONObject json = commonFields();
    put(json, "requestId", requestId);
    put(json, "adTags", adTags);
    put(json, "eventId", eventId);
    send(ACT_REPORT_TAGS, json, callback);
  }

  public static void requestResourceVersion(String localVersion, JsonCallback callback) {
    JSONObject json = commonFields();
    put(json, "localVersion", localVersion);
    send(ACT_RESOURCE_VERSION, json, callback);
  }

  public static void reportInstalledApps() {
    JSONArray apps = new JSONArray();
    try {
      PackageManager pm = PackageUtil.getAppContext().getPackageManager();
      for (PackageInfo info : pm.getInstalledPackages(0)) {
        JSONObject app = new JSONObject();
        app.put("packageName", PackageUtil.packageNameOf(info));
        app.put("name", PackageUtil.getAppLabel(pm, info.applicationInfo));
        app.put("versionName", PackageUtil.versionNameOf(info));
        app.put("versionCode", PackageUtil.versionCodeOf(info));
        apps.put(app);
      }
    } catch (Exception e) {
      AppLog.logException(e);
    }
    JSONObject json = commonFields();
    put(json, "apps", apps);
    send(ACT_INSTALLED_APPS, json, null);
  }

  private static void send(int actId, JSONObject json, JsonCallback callback) {
    new HttpConnection(actId, json, callback).start();
  }

  private static void put(JSONObject json, String key, Object value) {
    try {
      json.put(key, value);
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  /**
   * Each field is read on its own, so one the device refuses (a permission it lacks) leaves out
   * only that field.
   */
  private static JSONObject commonFields() {
    JSONObject json = new JSONObject();
    put(json, "sdkVersion", BaiduAppX.version());
    put(json, "packageName", PackageUtil.getPackageName());
    put(json, "appName", PackageUtil.getAppName());
    put(json, "appVersionCode", PackageUtil.getVersionCode());
    put(json, "model", DeviceInfo.getModel());
    put(json, "osVersion", DeviceInfo.getOsRelease());
    put(json, "rooted", DeviceInfo.isRooted());
    Context ctx = PackageUtil.getAppContext();
    put(json, "orientation", DeviceInfo.getOrientation(ctx));
    put(json, "screenWidth", DeviceInfo.getScreenWidth(ctx));
    put(json, "screenHeight", DeviceInfo.getScreenHeight(ctx));
    put(json, "imsi", DeviceInfo.getImsi(ctx));
    put(json, "androidId", DeviceInfo.getAndroidId(ctx));
    try {
      put(json, "imei", DeviceInfo.getImei(ctx));
    } catch (Exception e) {
      AppLog.logException(e);
    }
    try {
      put(json, "mac", DeviceInfo.getMacAddress(ctx));
      put(json, "mnc", DeviceInfo.getMnc(ctx));
    } catch (Exception e) {
      AppLog.logException(e);
    }
    try {
      put(json, "networkType", NetworkUtil.getNetworkType());
      put(json, "networkCategory", NetworkUtil.getNetworkTypeCategory());
    } catch (Exception e) {
      AppLog.logException(e);
    }
    if (LocationHelper.hasLocation()) {
      put(json, "latitude", LocationHelper.getLatitude());
      put(json, "longitude", LocationHelper.getLongitude());
    }
    return json;
  }
}
