/*
 * Adapts the raw connection callback to a JSON one. It resets the session when the error code is
 * 2, casts the response object to JSONObject, logs the error and always calls onJsonResponse. The
 * JSON argument is null when no data came or the data was not a JSONObject.
 */
package com.baidu.appx.protocol;

import org.json.JSONObject;

import com.baidu.appx.error.ErrorInfo;
import com.baidu.appx.net.ConnectionCallback;
import com.baidu.appx.net.HttpConnection;
import com.baidu.appx.util.AppLog;

/**
 * Description : callback for getting interactive http lib-callbacks
 *               it encapsule the json after operation
 */
public abstract class JsonCallback implements ConnectionCallback {

  @Override
  public void onResponse(HttpConnection conn, ErrorInfo error, Object webData) {
    // error is read before anything else, so the connection layer must never pass a null error.
    if (error.code == 2) {
      ProtocolParams.resetSession();
    }

    JSONObject respJsonObj = null;
    if (webData != null) {
      try {
        // A ClassCastException from a non-JSON payload is caught and logged, so subclasses get
        // null rather than an exception.
        respJsonObj = (JSONObject)webData;
        AppLog.log("ProtocolJsonCallback", "connection callback: error = " + error.toString());
      } catch (Exception e) {
        AppLog.logException(e);
      }
    } else {
      AppLog.log("ProtocolJsonCallback", "Connection callback: error = " + error.toString());
    }

    onJsonResponse(conn, error, respJsonObj);
  }

  public abstract void onJsonResponse(HttpConnection conn, ErrorInfo error, JSONObject respJsonObj);
}
