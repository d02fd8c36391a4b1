package com.baidu.appx.protocol;

import java.nio.charset.StandardCharsets;

/**
 * The app key, the server address and the session that every request carries.
 */
public class ProtocolParams {
    public static int protocolVersion = 1;

    /**
     * Where every request is posted. The host sets it; there is no default address.
     */
    public static String serverUrl = null;

    private static String appKey = "";
    private static byte[] sessionId = null;
    private static byte[] sessionKey = null;

    public static void setAppKey(String key) {
        appKey = (key == null) ? "" : key;
    }

    public static String getAppKey() {
        return appKey;
    }

    /**
     * The 32-byte session id, or null before a session is started.
     */
    public static synchronized byte[] getSession() {
        return sessionId;
    }

    /**
     * The session's DES key.
     */
    public static synchronized byte[] getSessionKey() {
        return sessionKey;
    }

    /**
     * Keeps the id and key that a server answer gives. A session already held is kept, so that
     * answers to requests made with it can still be decrypted.
     */
    public static synchronized void setSession(String id, String key) {
        if (sessionId == null && id != null && id.length() == 32 && key != null && key.length() == 8) {
            sessionId = id.getBytes(StandardCharsets.UTF_8);
            sessionKey = key.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static synchronized void resetSession() {
        sessionId = null;
        sessionKey = null;
    }
}
