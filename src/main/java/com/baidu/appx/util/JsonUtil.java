/*
 * Reads JSON for the library: parse decodes raw bytes in a named charset and returns whatever
 * top-level value the text holds, and getBoolean reads a loosely typed flag from an object.
 */
package com.baidu.appx.util;

import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtil {

    /**
     * Decodes data in the given charset into the JSON value it holds (an object, array or
     * primitive).
     */
    public static Object parse(byte[] data, String charset) throws Exception {
        return new JSONTokener(new String(data, charset)).nextValue();
    }

    /**
     * A boolean, or a string or number whose first character is t, T, y, Y or 1 to 9, is true;
     * a missing key is false.
     */
    public static boolean getBoolean(JSONObject json, String key) {
        String value = json.optString(key, "").trim();
        // A missing key becomes the empty string and so '0', hence false; " yes " trims to 'y' and
        // 12 becomes "12" and so '1', both true, while "false", 0 or -1 give false.
        char c = value.length() > 0 ? value.charAt(0) : '0';
        return c == 't' || c == 'T' || c == 'y' || c == 'Y' || ('1' <= c && c <= '9');
    }
}
