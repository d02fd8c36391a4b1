/*
 * Keeps the device's last known coarse position in static fields. The first update from the
 * network location provider fills them. hasLocation treats (0, 0) as having no fix. When the
 * coarse-location permission is granted, it also posts requestLocation to the main thread, so the
 * listener is registered and called there. The listener removes itself after its first update, so
 * each request gives one fix.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Description : Get Location Info
 */
public class LocationHelper {
  private static double latitude = 0.0;
  private static double longitude = 0.0;
  // True while a registered listener waits for its first fix; no other one is added meanwhile.
  private static boolean locating = false;

  public static boolean hasLocation() {
    // 接口刚刚初始化时，获取到的经纬度为0.而经纬度不可能恰好为那个点
    if (Math.abs(latitude) < 0.000001 && Math.abs(longitude) < 0.000001) {
      // Without the permission no request is made, and hasLocation keeps returning false.
      if (PackageUtil.hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
      // 如果没有经纬度信息，就调用一次获取经纬度
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
            requestLocation();
          }
        });
      }
      return false;
    }
    return true;
  }

  public static double getLatitude() {
    return latitude;
  }

  public static double getLongitude() {
    return longitude;
  }

  public static void requestLocation() {
    // Stops repeated hasLocation calls from stacking up listeners while one request is still
    // waiting.
    if (locating) {
      return;
    }
    try {
      Context ctx = PackageUtil.getAppContext();
      final LocationManager locationManager = (LocationManager)
          ctx.getSystemService(Context.LOCATION_SERVICE);
      //获取经纬度
      if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) == null) {
        // 如果没有网络定位方式，就不获取了，直接返回
        return;
      }

      LocationListener locationListener = new LocationListener() {
        //位置发生改变后调用
        public void onLocationChanged(Location location) {
          AppLog.log("on location changed");
          if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
          }
          // Runs even for a null location, so a request always ends after its first callback and a
          // later hasLocation can start a new one.
          locationManager.removeUpdates(this);
          locating = false;
        }

        public void onProviderDisabled(String provider) {
          AppLog.log("onProviderDisable");
        }

        //定位方式开启时触发
        public void onProviderEnabled(String provider) {
          AppLog.log("onProviderEnable");
        }

        // 定位方式状态变化时触发
        public void onStatusChanged(String provider, int status, Bundle extras) {
          AppLog.log("on status changed");
        }
      };

      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                                             locationListener);
      // Set only after registration succeeds. An exception leaves it false, so a later call can
      // try again.
      locating = true;
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

}
