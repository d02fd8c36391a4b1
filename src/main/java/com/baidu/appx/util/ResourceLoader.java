/*
 * Loads PNG or JPG images bundled as class-loader resources under res_bdappx/drawable*, and
 * decodes them as Bitmaps scaled to the target screen density. loadBitmap first picks the
 * supported density closest to the screen. It then searches folders outward from that density and
 * tells BitmapFactory the density of the folder where the file was found, so Android scales the
 * image.
 */
package com.baidu.appx.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import junit.framework.Assert;

public class ResourceLoader {
  public static final String drawableDirName = "drawable";

  public static StringBuilder newDrawableDir() {
    StringBuilder filePath = new StringBuilder("res_bdappx/");
    filePath.append(drawableDirName);
    return filePath;
  }

  public static InputStream openResource(String path, Object currentObj) {
    // A null object, or a class whose getClassLoader returns null, falls back to the system class
    // loader.
    ClassLoader loader = (currentObj == null) ? null : currentObj.getClass().getClassLoader();
    if (loader != null) {
      return loader.getResourceAsStream(path);
    } else {
      return ClassLoader.getSystemResourceAsStream(path);
    }
  }

  public static Bitmap loadBitmap(String imgName, Object curr, Resources dstRes) {
    if (imgName.isEmpty() || curr == null) {
      return null;
    }

    // Only include the desired density which is supported by Android.
    final String[] dpiSuffixes = {"-xhdpi", "-hdpi", "-mdpi", "-ldpi", ""};
    // The unsuffixed folder counts as 160 dpi. The two arrays are read by the same index, which
    // the assert below checks.
    final int[] dpiValues      = { 320,      240,      160,      120,     160};

    Assert.assertEquals(dpiSuffixes.length, dpiValues.length);

    int dstDensityDpi = (dstRes != null)? dstRes.getDisplayMetrics().densityDpi :
                        Resources.getSystem().getDisplayMetrics().densityDpi;
    int minDeltaDpi = Integer.MAX_VALUE;
    int fitDpiIndex = -1;

    // Get supported dpi closest to system dpi.
    for (int i = 0; i < dpiValues.length; ++i) {
      int tmpDelta = Math.abs(dstDensityDpi - dpiValues[i]);
      // The strict < keeps the first match on a tie. At 160 dpi "-mdpi" (index 2) is chosen over
      // the unsuffixed folder. At 480 dpi the closest is "-xhdpi" (index 0).
      if (tmpDelta < minDeltaDpi) {
        minDeltaDpi = tmpDelta;
        fitDpiIndex = i;
      }
    }

    final String[] imgExtensions = {".png", ".jpg"};
    InputStream is = null;
    int foundDpiIndex = -1;
    StringBuilder path = newDrawableDir();
    int pathLenDir = path.length();
    // Lookup resource from the closest density towards lower densities,
    // then from the closest density towards higher densities.
    for (int i=fitDpiIndex; 0<=i && i<dpiValues.length;
        i = i>=fitDpiIndex? ((i+1)==dpiValues.length? fitDpiIndex-1 : i+1) : (i-1)) {
      int pathLenName = path.append(dpiSuffixes[i]).append('/').append(imgName).length();
      for (int j = 0; j < imgExtensions.length; ++j) {
        path.append(imgExtensions[j]);
        if ((is=openResource(path.toString(), curr)) != null) {
          foundDpiIndex = i;
          break;
        }
        // Trims the path back to "…/name" before the next extension, so .png is always tried
        // before .jpg in each folder.
        path.delete(pathLenName, path.length());
      }
      if (is != null) {
        break;
      }
      // Trims the path back to "res_bdappx/drawable" so the next folder suffix is added to a clean
      // base.
      path.delete(pathLenDir, path.length());
    }
    if (is == null) {
      return null;
    }

    BitmapFactory.Options opts = new BitmapFactory.Options();
    // Setting inDensity to the density of the folder where the file was found makes the decoder
    // scale the image to the screen. For example, an -hdpi image (240) on a 480 dpi screen is
    // decoded at double size.
    opts.inDensity = dpiValues[foundDpiIndex];
    opts.inTargetDensity = dstDensityDpi;
    Bitmap bmp = BitmapFactory.decodeStream(new SafeInputStream(is), null, opts);
    FileUtil.closeQuietly(is);
    return bmp;
  }

}
