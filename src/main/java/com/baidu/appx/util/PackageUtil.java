/*
 * Holds the application Context for the whole SDK and answers package questions against it.
 * setAppContext must be called before any method that uses getAppContext. getPackageName returns
 * the DebugConfig channel instead of the real package name when the channel is non-empty. That
 * override flows into getVersionCode, getAppName and hasPermission, which all look up whatever
 * name it returns. Failed lookups give 0, "" or null instead of throwing.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtil {
  private static Context appContext = null;

  public static void setAppContext(Context context) {
    // Stores the application context, not the one passed in, so the static field does not hold on
    // to an Activity.
    appContext = context.getApplicationContext();
  }

  public static Context getAppContext() {
    return appContext;
  }

  public static String getPackageName() {
    String channel = DebugConfig.INSTANCE.getChannel();
    if (channel.length() > 0) {
      return channel;
    }

    String packageName = getAppContext().getPackageName();
    if (packageName == null) { packageName = ""; }

    return packageName;
  }

  public static int getVersionCode() {
    // A positive DebugConfig value wins. Otherwise the code comes from the package found under
    // getPackageName, and 0 is returned if that package cannot be found.
    int versionCode = DebugConfig.INSTANCE.getVersionCode();
    if (versionCode > 0) {
      return versionCode;
    }

    PackageInfo packageInfo = getPackageInfo(getPackageName());
    if(packageInfo != null) {
      return packageInfo.versionCode;
    }

    return 0;
  }

  public static String getAppName() {
    String appName = "";
    try {
      PackageManager pkgManager = getAppContext().getPackageManager();
      ApplicationInfo appInfo = pkgManager.getApplicationInfo(getPackageName(), 0);
      // A missing package or any other exception is logged and the name stays "".
      appName = pkgManager.getApplicationLabel(appInfo).toString();
      if (appName == null) { appName = ""; }
    } catch (Exception e) {
      AppLog.logException(e);
    }

    return appName;
  }

  public static PackageInfo getPackageInfo(String pkgName) {
    PackageInfo pkgInfo = null;
    try {
      PackageManager pkgManager = getAppContext().getPackageManager();
      // An unknown package name is logged and gives null. versionCodeOf and the other helpers
      // below accept that null.
      pkgInfo = pkgManager.getPackageInfo(pkgName, 0);
    } catch (Exception e) {
      AppLog.logException(e);
    }

    return pkgInfo;
  }

  public static int versionCodeOf(PackageInfo pkgInfo) {
    if (pkgInfo != null) {
      return pkgInfo.versionCode;
    }

    return 0;
  }

  public static String versionNameOf(PackageInfo pkgInfo) {
    if (pkgInfo != null) {
      String version = pkgInfo.versionName;
      if (version != null && version.length() != 0) {
        return version;
      }
    }

    return "";
  }

  public static String getAppLabel(PackageManager pkgManager, ApplicationInfo appInfo) {
    String label = null;
    if (pkgManager != null && appInfo != null) {
      CharSequence appLabel = pkgManager.getApplicationLabel(appInfo);
      if (appLabel != null) {
        label = appLabel.toString();
      }
    }
    if (label == null) { label = ""; }
    return label;
  }

  public static String packageNameOf(PackageInfo pkgInfo) {
    String pkgName = null;
    if (pkgInfo != null) {
      pkgName = pkgInfo.packageName;
    }
    if (pkgName == null) { pkgName = ""; }
    return pkgName;
  }

  public static boolean hasPermission(String perm) {
    PackageManager pm = getAppContext().getPackageManager();
    // Checks the permission for the name getPackageName returns, so a DebugConfig channel changes
    // which package is checked.
    int ret = pm.checkPermission(perm, getPackageName());
    if (ret == PackageManager.PERMISSION_GRANTED) {
      return true;
    }
    return false;
  }

}
