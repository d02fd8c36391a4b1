package com.baidu.appx.protocol;

/**
 * Texts of the protocol's error codes.
 */
public class ErrorDescriptions {

  public static String describeError(int code) {
    switch (code) {
      case 1:
        return "response data too short";
      case 2:
        return "invalid session";
      case 6:
        return "response decrypt failed";
      case 10:
        return "response MD5 check failed";
      case 12:
        return "unknown encryption type";
      default:
        return "server error " + code;
    }
  }

  public static String absentKeyMessage(String key) {
    return "response has no " + key;
  }

  public static String formatErrorMessage(String key) {
    return "response " + key + " has a wrong format";
  }
}
