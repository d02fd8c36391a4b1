/*
 * Picks how a response body is turned back into plain bytes, by the encryption type number the
 * server sends. getDecrypter maps type 0 to a plain copy, 1 to gunzip, 2 to DES with the current
 * session key and 3 to DES followed by gunzip. Every Decrypter reads only the slice data[offset,
 * offset+length) and returns a new array. A failure returns null instead of throwing, so callers
 * check for null.
 */
package com.baidu.appx.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import com.baidu.appx.codec.DesCipher;
import com.baidu.appx.util.AppLog;

public class Decrypters {
  public interface Decrypter {
    byte[] decrypt(byte[] data, int offset, int length);
  }

  /**
   * Builds all four decrypters on every call and indexes them by type, so the array order must
   * match the type numbers. An out-of-range type gives null.
   */
  public static Decrypter getDecrypter(int encType) {
    if (!isValidType(encType)) {
      return null;
    }

    Decrypter[] decrypters = {
      rawDecrypter(),
      gzipDecrypter(),
      desDecrypter(),
      desGzipDecrypter()
    };
    return decrypters[encType];
  }

  /**
   * Only 0 to 3 are valid. ResponseParser calls this before getDecrypter so that an unknown type
   * is reported as its own error.
   */
  public static boolean isValidType(int encType) {
    if (encType > 3 || encType < 0) {
      return false;
    }
    return true;
  }

  public static Decrypter rawDecrypter() {
    return new Decrypter() {
      @Override
      public byte[] decrypt(byte[] data, int offset, int length) {
        // A plain copy of the slice, so the result never shares storage with the caller's buffer.
        byte[] res = new byte[length];
        System.arraycopy(data, offset, res, 0, length);
        return res;
      }
    };
  }

  public static Decrypter gzipDecrypter() {
    return new Decrypter() {
      @Override
      public byte[] decrypt(byte[] data, int offset, int length) {
        return gunzip(data, offset, length);
      }
    };
  }

  /**
   * Reads the whole decompressed stream in 1024-byte chunks. Any exception, such as input that is
   * not gzip or is cut short, gives null rather than partial output.
   */
  private static byte[] gunzip(byte[] data, int offset, int length) {
    GZIPInputStream gis = null;
    byte[] byteJsonObj = null;
    try {
      // The compressed length is only the starting capacity, and the buffer grows as the
      // decompressed data gets larger.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
      gis = new GZIPInputStream(new ByteArrayInputStream(data, offset, length));

      int count;
      byte[] tmp = new byte[1024];
      while ((count = gis.read(tmp)) != -1) {
        bos.write(tmp, 0, count);
      }

      byteJsonObj = bos.toByteArray();
      bos.close();
    } catch (Exception e) {
      byteJsonObj = null;
    } finally {
      if (gis != null) {
        try {
          gis.close();
        } catch (IOException ce) {
          // do nothing
        }
      }
    }
    return byteJsonObj;
  }

  public static Decrypter desDecrypter() {
    return new Decrypter() {
      @Override
      public byte[] decrypt(byte[] data, int offset, int length) {
        return desDecrypt(data, offset, length);
      }
    };
  }

  /**
   * The key comes from ProtocolParams at call time, so decryption depends on the session that is
   * current when the response arrives. With no session key, the thrown exception is logged and the
   * result is null.
   */
  private static byte[] desDecrypt(byte[] data, int offset, int length) {
    try {
      byte[] sessionKey = ProtocolParams.getSessionKey();
      if (sessionKey == null) {
        throw new IllegalArgumentException("Invalid Session");
      }
      byte [] jsonData = new byte[length];
      System.arraycopy(data, offset, jsonData, 0, jsonData.length);
      DesCipher cipher = new DesCipher(sessionKey);
      jsonData = cipher.decrypt(jsonData);
      return jsonData;
    } catch (Exception e) {
      AppLog.logException(e);
    }

    return null;
  }

  public static Decrypter desGzipDecrypter() {
    return new Decrypter() {
      @Override
      public byte[] decrypt(byte[] data, int offset, int length) {
        // DES runs first and gzip second, the reverse of how the sender packs the data. A null
        // from either step is passed on as null.
        byte[] res = desDecrypt(data, offset, length);
        if (res != null) {
          res = gunzip(res, 0, res.length);
        }
        return res;
      }
    };
  }

}
