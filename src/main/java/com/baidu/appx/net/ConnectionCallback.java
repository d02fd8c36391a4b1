package com.baidu.appx.net;

import com.baidu.appx.error.ErrorInfo;

/**
 * Told on the main thread when a connection ends. error is never null; code 0 is success, and
 * then webData is the answer's JSONObject.
 */
public interface ConnectionCallback {
  void onResponse(HttpConnection conn, ErrorInfo error, Object webData);
}
