package com.baidu.appx.codec;

import java.security.MessageDigest;

public class Md5 {

    /**
     * Lower-case hex MD5 of data, or null when data is null or MD5 is unavailable.
     */
    public static String hexDigest(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
