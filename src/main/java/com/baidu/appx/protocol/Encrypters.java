package com.baidu.appx.protocol;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import com.baidu.appx.codec.DesCipher;
import com.baidu.appx.util.AppLog;

/**
 * The request side of Decrypters: 0 raw, 1 gzip, 2 DES with the session key, 3 gzip then DES.
 */
public class Encrypters {
  public interface Encrypter {
    byte[] encrypt(byte[] data);
    int getType();
  }

  public static Encrypter getEncrypter(final int encType) {
    if (!Decrypters.isValidType(encType)) {
      return null;
    }
    return new Encrypter() {
      @Override
      public byte[] encrypt(byte[] data) {
        if (data == null) {
          return null;
        }
        byte[] res = (encType == 1 || encType == 3) ? gzip(data) : data;
        return (encType >= 2 && res != null) ? desEncrypt(res) : res;
      }

      @Override
      public int getType() {
        return encType;
      }
    };
  }

  private static byte[] gzip(byte[] data) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      GZIPOutputStream gos = new GZIPOutputStream(bos);
      gos.write(data);
      gos.close();
      return bos.toByteArray();
    } catch (Exception e) {
      AppLog.logException(e);
    }
    return null;
  }

  private static byte[] desEncrypt(byte[] data) {
    try {
      byte[] sessionKey = ProtocolParams.getSessionKey();
      if (sessionKey == null) {
        throw new IllegalArgumentException("Invalid Session");
      }
      return new DesCipher(sessionKey).encrypt(data);
    } catch (Exception e) {
      AppLog.logException(e);
    }
    return null;
  }
}
