/*
 * Downloads images into a per-app cache folder and reports the local file path through a callback.
 * load answers at once when the MD5-named file already exists. Otherwise it posts a message to a
 * background HandlerThread, which fetches over HTTP, saves the file and posts the result back to
 * the handler on the thread that created the singleton. Both handlers share handleMessage and tell
 * their work apart by message code, with the URL, callback and path carried in a HashMap.
 */
package com.baidu.appx.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.appx.codec.Md5;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Description: Load image class
 */
public class ImageLoader implements Handler.Callback {

  /**
   * Computed once, when the class is first loaded, from PackageUtil's app context.
   * PackageUtil.setAppContext must therefore run before ImageLoader is first used.
   */
  private static final String cacheDir =
      new StringBuilder()
          .append(FileUtil.getCacheDirPath(PackageUtil.getAppContext()))
          .append("/com.baidu.appx.images.downloads/")
          .toString();

  public static abstract interface ImageCallback {
    // path is empty when the image could not be cached.
    public abstract void onResult(Error err, String url, String path);
  }

  /**
   * The holder class delays creating the singleton, with its thread and folder, until getInstance
   * is first called.
   */
  private static class InstanceHolder {
    private static ImageLoader instance = new ImageLoader();
  }

  private HandlerThread loaderThread;

  private Handler loadHandler;
  private Handler resultHandler;

  private void startThread() {
    loaderThread = new HandlerThread("AppxLoadImg");
    loaderThread.start();
    loadHandler = new Handler(loaderThread.getLooper(), this);
    // Bound to the looper of the thread that first calls getInstance. That thread needs a Looper,
    // and every callback from a download runs on it.
    resultHandler = new Handler(this);
  }

  private void ensureCacheDir() {
    File dirFile = new File(cacheDir);
    if (!dirFile.exists()) {
      // mkdir creates only the last folder level, so this relies on the cache path's parent
      // already existing.
      dirFile.mkdir();
    }
  }

  private ImageLoader() {
    startThread();
    ensureCacheDir();
  }

  public static ImageLoader getInstance() {
    return InstanceHolder.instance;
  }

  public void load(String url, ImageCallback callback) {
    load(url, "", callback);
  }

  private void notifyCallback(ImageCallback callback, Error err, String url, String filepath) {
    if (callback != null) {
      callback.onResult(err, url, StringUtil.nullToEmpty(filepath));
    }
  }

  /**
   * On a cache hit the callback runs on the caller's thread before load returns. On a miss it runs
   * later, on the result handler's thread. An empty URL is the only case that passes a non-null
   * Error.
   */
  public void load(String url, String fnPrefix, ImageCallback callback) {
    if (StringUtil.isEmpty(url)) {
      notifyCallback(callback, new Error("DownloadImageMng: url cannot be empty!"), url, "");
      return;
    }

    // The same URL and prefix always map to the same file, which is how a later load finds the
    // cached copy.
    String filepath = buildPath(url, fnPrefix);
    File file = new File(filepath);
    if (file.exists()) {
      notifyCallback(callback, null, url, filepath);
    } else {
      HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("KEY_URL", url);
      params.put("KEY_CALLBACK", callback);
      params.put("KEY_FILE_PATH", filepath);

      Message msg = new Message();
      msg.obj = params;
      msg.what = 15194;
      loadHandler.sendMessage(msg);
    }
  }

  private String buildPath(String url, String fnPrefix) {
    fnPrefix = StringUtil.nullToEmpty(fnPrefix);
    // The name is the MD5 hex of the URL's bytes plus the extension that StringUtil.getExtension
    // returns. Any prefix goes in front of the name, inside the cache folder.
    String fileName = Md5.hexDigest(url.getBytes());

    String ext = StringUtil.getExtension(url, true);

    StringBuilder filepath = new StringBuilder(cacheDir);
    filepath.append(fnPrefix).append(fileName).append(ext);
    return filepath.toString();
  }

  private InputStream fetchStream(String stringUrl) {
    HttpURLConnection conn = null;
    InputStream stream = null;
    try {
      URL url = new URL(stringUrl);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      // The connect limit is 10 seconds and the read limit is 20 seconds. Any failure or non-200
      // answer gives a null stream.
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(20000);
      int resCode = conn.getResponseCode();
      if (resCode == HttpURLConnection.HTTP_OK) {
        InputStream orgStream = conn.getInputStream();
        if (orgStream != null) {
          stream = new SafeInputStream(orgStream);
        }
      } else {
        // No image comes, so the connection is released here; a stream is closed by its reader.
        conn.disconnect();
      }
    } catch (Exception e) {
      if (conn != null) {
        conn.disconnect();
        conn = null;
      }
    }
    return stream;
  }

  /**
   * Runs on the loader thread. When the download or the save fails, the path is dropped from
   * params, so the callback later gets "" for the path and still a null Error.
   */
  private void downloadImage(Message msg, HashMap<String, Object> params) {
    String url = (String) params.get("KEY_URL");
    String filepath = (String) params.get("KEY_FILE_PATH");
    InputStream stream = fetchStream(url);

    boolean failed = (stream == null);
    try {
      FileUtil.saveStream(filepath, stream);
    } catch (Exception e) {
      failed = true;
    }

    if (failed) {
      params.remove("KEY_FILE_PATH");
    }

    Message resultMsg = new Message();
    resultMsg.what = 14939;
    resultMsg.obj = params;

    resultHandler.sendMessage(resultMsg);
  }

  private void deliverResult(Message msg, HashMap<String, Object> params) {
    String url = (String) params.get("KEY_URL");
    String filepath = (String) params.get("KEY_FILE_PATH");
    ImageCallback callback = (ImageCallback) params.get("KEY_CALLBACK");
    notifyCallback(callback, null, url, filepath);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Both handlers route through here. Any message without a HashMap payload, or with an unknown
    // code, is left unhandled.
    if (!(msg.obj instanceof HashMap<?, ?>)) {
      return false;
    }

    HashMap<String, Object> params = (HashMap<String, Object>) msg.obj;
    switch (msg.what) {
      case 15194:
        downloadImage(msg, params);
        return true;
      case 14939:
        deliverResult(msg, params);
        return true;
      default:
        return false;
    }
  }

}
