/*
 * Checks and unpacks one server response into a JSONObject. The response starts with a 32-byte
 * header, which holds the encryption type (byte 0), an error code (bytes 3–6), an MD5 offset (byte
 * 7) and a 4-character MD5 slice (bytes 8–11). The encrypted body follows. parse stops at the
 * first failed step, with the failure recorded in error, so callers read getError after a false
 * result. On success error holds ResultCode 0 and the server's Result text, and getBody holds the
 * parsed JSON.
 */
package com.baidu.appx.protocol;

import android.text.TextUtils;

import com.baidu.appx.codec.ByteConverter;
import com.baidu.appx.codec.Md5;
import com.baidu.appx.error.ErrorInfo;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.JsonUtil;

import org.json.JSONObject;

/**
 * Description : parse recevied data
 */
public class ResponseParser {
  public ErrorInfo error = null;
  public ErrorInfo getError() {
    return error;
  }
  public void setError(ErrorInfo err) {
    error = err;
  }

  private JSONObject body = null;
  public JSONObject getBody() {
    return body;
  }

  public boolean parse(byte[] data) {
    // 1: read error code from bytes 3-6
    if (data.length < 32) {
      setError(ErrorInfo.create(-4,
                                ErrorDescriptions.describeError(1)));
      return false;
    }
    int errCode = readErrorCode(data);
    if (errCode != 0) {
      setError(ErrorInfo.create(errCode,
                                ErrorDescriptions.describeError(errCode)));
      return false;
    }
    // A header with no body returns false and leaves error as it was.
    if (data.length == 32) {
      return false;
    }

    // 2: validate MD5 slice (offset at byte 7, slice at bytes 8-11)
    if (!checkMd5(data)) {
      setError(ErrorInfo.create(-4,
                                ErrorDescriptions.describeError(10)));
      return false;
    }

    // 3: read encrypted type from byte 0
    int encType = readDecryptType(data);
    // byte 0 is read as a signed byte, so a stored value of 128 or more comes out negative and is
    // rejected here.
    if (!Decrypters.isValidType(encType)) {
      setError(ErrorInfo.create(-4,
                                ErrorDescriptions.describeError(12)));
      return false;
    }

    // 4: decrypt data from byte 32
    Decrypters.Decrypter decrypter = Decrypters.getDecrypter(encType);
    byte[] respData = decrypter.decrypt(data,
                                        32,
                                        data.length - 32);
    // A null here covers every decrypter failure, such as a bad gzip stream, a missing session key
    // or a DES error.
    if (respData == null) {
      setError(ErrorInfo.create(-4,
                                ErrorDescriptions.describeError(6)));
      return false;
    }

    // 5: decode json obj
    body = decodeJson(respData);
    if (body == null) {
      setError(ErrorInfo.create(-4,
                                "json decode error"));
      return false;
    }

    // 6: check result code
    if (!checkResultCode()) {
      return false;
    }

    return true;
  }

  private int readErrorCode(byte[] data) {
    byte[] errCodeBytes = new byte[4];
    System.arraycopy(data, 3, errCodeBytes, 0, 4);
    return ByteConverter.toInt(errCodeBytes);
  }

  /**
   * The digest covers the body bytes exactly as received, before decryption, and the match ignores
   * case. Example: if byte 7 is 5, bytes 8–11 must equal characters 5–8 of the hex MD5. An offset
   * of 29 or more fails the length check, and a negative byte makes substring throw, which the
   * catch turns into false.
   */
  public boolean checkMd5(byte[] data) {
    try {
      byte[] jsonContent = new byte[data.length - 32];
      System.arraycopy(data, 32,
                       jsonContent, 0, jsonContent.length);
      String md5LowCase = Md5.hexDigest(jsonContent);
      if (md5LowCase == null) {
        return false;
      }
      int pos = data[7];
      if (pos + 4 > md5LowCase.length()) {
        return false;
      }
      String md5Segment = md5LowCase.substring(pos, pos+4);
      String signedSegment = new String(data, 8, 4, "utf-8");
      if (!signedSegment.equalsIgnoreCase(md5Segment)) {
        return false;
      }
    } catch (Exception e) {
      AppLog.logException(e);
      return false;
    }
    return true;
  }

  private int readDecryptType(byte[] data) {
    return data[0];
  }

  private JSONObject decodeJson(byte[] data) {
    try {
      JSONObject obj = (JSONObject)JsonUtil.parse(data, "utf-8");
      return obj;
    } catch (Exception e) {
      AppLog.logException(e);
    }

    return null;
  }

  /**
   * ResultCode is a string field. A missing or empty one, or one that is not a number, fails with
   * code -4. Otherwise error is always replaced with the parsed code and the optional Result text,
   * even when the code is 0.
   */
  private boolean checkResultCode() {
    String resultCodeStr = body.optString("ResultCode", null);
    if (TextUtils.isEmpty(resultCodeStr)) {
      setError(ErrorInfo.create(-4,
                                ErrorDescriptions.absentKeyMessage("ResultCode")));
      return false;
    }
    int resultCode = -4;
    try {
      resultCode = Integer.parseInt(resultCodeStr);
    } catch (NumberFormatException fe) {
      setError(ErrorInfo.create(resultCode,
                                ErrorDescriptions.formatErrorMessage("ResultCode")));
      return false;
    }

    String strResult = body.optString("Result", null);
    setError(ErrorInfo.create(resultCode, strResult));
    if (resultCode == 0) {
      return true;
    }
    return false;
  }


}
