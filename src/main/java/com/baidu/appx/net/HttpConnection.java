package com.baidu.appx.net;

import android.os.Handler;
import android.os.Looper;

import com.baidu.appx.error.ErrorInfo;
import com.baidu.appx.protocol.Encrypters;
import com.baidu.appx.protocol.ProtocolParams;
import com.baidu.appx.protocol.RequestBuilder;
import com.baidu.appx.protocol.ResponseParser;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.FileUtil;
import com.baidu.appx.util.NetworkUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * One protocol call: posts the request to ProtocolParams.serverUrl on the network executor and
 * hands the parsed answer to the callback on the main thread.
 */
public class HttpConnection implements Runnable {
  private final int actId;
  private final JSONObject content;
  private final ConnectionCallback callback;

  public HttpConnection(int actId, JSONObject content, ConnectionCallback callback) {
    this.actId = actId;
    this.content = content;
    this.callback = callback;
  }

  public void start() {
    if (!NetworkUtil.isNetworkAvailable()) {
      deliver(ErrorInfo.create(-1, "network unavailable"), null);
      return;
    }
    NetworkUtil.getExecutor().execute(this);
  }

  @Override
  public void run() {
    ErrorInfo error;
    JSONObject body = null;
    try {
      // With a session the body is DES-encrypted with its key; without one it is only gzipped.
      int encType = (ProtocolParams.getSession() != null) ? 3 : 1;
      byte[] request = new RequestBuilder(actId, Encrypters.getEncrypter(encType), content).build();
      ResponseParser parser = new ResponseParser();
      if (parser.parse(post(request))) {
        body = parser.getBody();
        ProtocolParams.setSession(body.optString("SessionId", null), body.optString("SessionKey", null));
      }
      error = (parser.getError() != null) ? parser.getError() : ErrorInfo.create(-4, "empty response");
    } catch (Exception e) {
      AppLog.logException(e);
      error = ErrorInfo.create(-3, "connection failed: " + e);
    }
    deliver(error, body);
  }

  private byte[] post(byte[] request) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) NetworkUtil.openConnection(new URL(ProtocolParams.serverUrl));
    InputStream in = null;
    try {
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(20000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/octet-stream");
      OutputStream out = conn.getOutputStream();
      out.write(request);
      out.close();
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new java.io.IOException("HTTP " + conn.getResponseCode());
      }
      in = conn.getInputStream();
      return FileUtil.readAll(in);
    } finally {
      FileUtil.closeQuietly(in);
      conn.disconnect();
    }
  }

  private void deliver(final ErrorInfo error, final JSONObject body) {
    if (callback == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.onResponse(HttpConnection.this, error, body);
      }
    });
  }
}
