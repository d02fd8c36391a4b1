/*
 * Packs one request as a 74-byte header followed by the encrypted JSON body. The header holds the
 * session id (bytes 0–31), the protocol version (32–33), the encrypter type (34), the action id
 * (35–36), an MD5 check (37–41) and up to 32 bytes of the app key (42–73). The MD5 check is
 * written only when there is an encrypted body. The check is 4 characters of the lowercase hex MD5
 * of the plaintext JSON, taken at a random offset, and that offset is stored in byte 37.
 */
package com.baidu.appx.protocol;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

import com.baidu.appx.codec.ByteConverter;
import com.baidu.appx.codec.Md5;
import com.baidu.appx.util.AppLog;

public class RequestBuilder {
  private int actId = 0;
  private Encrypters.Encrypter encrypter = null;
  private JSONObject content = null;

  public RequestBuilder(int actId, Encrypters.Encrypter encrypter, JSONObject content) {
    this.actId = actId;
    this.encrypter = encrypter;
    this.content = content;
  }

  public byte[] build() {
    byte[] head = buildHead();
    byte[] originContent = encodeContent();
    // The hash below is taken over originContent, the plaintext, not the encrypted bytes.
    byte[] encodeContent = encrypter.encrypt(originContent);
    int encodeContentLen = 0;

    if (encodeContent != null) {
      int pos = randomOffset();
      byte[] md5Segment = md5Slice(pos, originContent);
      // Byte 37 tells the receiver where in the 32-character hex digest the 4 bytes in 38–41 were
      // taken from.
      head[37] = (byte)pos;
      System.arraycopy(md5Segment, 0, head, 38, 4);
      encodeContentLen = encodeContent.length;
    }

    // With a null encrypted body the request is just the 74-byte header, with bytes 37–41 left at
    // zero.
    byte[] data = new byte[head.length + encodeContentLen];
    System.arraycopy(head, 0, data, 0, head.length);
    if (encodeContent != null) {
      System.arraycopy(encodeContent, 0, data, head.length, encodeContentLen);
    }

    return data;
  }

  private byte[] buildHead() {
    byte[] head = new byte[74];
    Arrays.fill(head, (byte)0);

    // offset 0
    byte[] sessionID = ProtocolParams.getSession();
    // Without a session the first 32 bytes stay zero. A session array must hold at least 32 bytes,
    // or arraycopy throws.
    if (sessionID != null) {
      System.arraycopy(sessionID, 0, head, 0, 32);
    }

    byte[] version = ByteConverter.toBytes(ProtocolParams.protocolVersion);
    System.arraycopy(version, 0, head, 32, 2);

    head[34] = (byte)encrypter.getType();

    byte[] actIDBytes = ByteConverter.toBytes(actId);
    System.arraycopy(actIDBytes, 0, head, 35, 2);

    byte[] appkey = null;
    try {
      appkey = ProtocolParams.getAppKey().getBytes("utf-8");
    } catch (Exception e) {
      AppLog.logException(e);
    }
    // App keys longer than 32 UTF-8 bytes are cut to 32, so the key never runs past the end of the
    // header.
    int copyLen = (appkey.length > 32) ? 32 : appkey.length;
    System.arraycopy(appkey, 0, head, 42, copyLen);

    return head;
  }

  private byte[] encodeContent() {
    if (content == null) {
      return null;
    }

    try {
      String jsonString = content.toString();
      return jsonString.getBytes("utf-8");
    } catch (Exception e) {
      AppLog.logException(e);
    }

    return null;
  }

  private int randomOffset() {
    final int md5HexStrLen = 32;
    Random rand = new Random();
    // The part usable: a 4-char slice must fit in the md5 string
    int usableRange = md5HexStrLen - 3;

    // nextInt(29) gives 0 to 28. The highest value, 28, takes characters 28–31, the last four of
    // the 32-character digest.
    return rand.nextInt(usableRange);
  }

  private byte[] md5Slice(int pos, byte[] data) {
    String md5HexLowCase = Md5.hexDigest(data);
    try {
      if (md5HexLowCase == null || md5HexLowCase.length() < pos + 4) {
        return null;
      }
      return md5HexLowCase.substring(pos, pos + 4).getBytes("utf-8");
    } catch (Exception e) {
      AppLog.logException(e);
    }

    return null;
  }

}
