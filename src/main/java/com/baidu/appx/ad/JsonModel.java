/*
 * Base for JSON-backed models. It holds a JSONObject and offers typed lookups that fall back to
 * "", 0 or false when a key is missing. It also serializes the object as text, because JSONObject
 * itself cannot be serialized.
 */
package com.baidu.appx.ad;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonModel implements Serializable {
    public JsonModel(JSONObject json) {
        this.json = json;
    }

    /**
     * JSONObject is not Serializable, so writeObject and readObject carry it as its text.
     */
    transient public JSONObject json = null;

    /**
     * Default fields are written first and the JSON text second; readObject must read them back in
     * that same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(json == null ? null : json.toString());
    }

    /**
     * Text that does not parse is rethrown as an IOException that wraps the JSONException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String text = (String) in.readObject();
        try {
            json = (text == null) ? null : new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }


    public boolean hasJson() {
        if (json != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These lookups assume json is not null; callers can check hasJson first.
     */
    protected String getString(String key) {
        return json.optString(key, "");
    }

    protected int getInt(String key) {
        return json.optInt(key, 0);
    }

    protected long getLong(String key) {
        return json.optLong(key, 0);
    }

    /**
     * ("", 0) will process as false
     */
    protected boolean getBoolean(String key) {
        // Only the first character after trimming counts. "Yes" and "17" are true; "no", "-1" and
        // a missing key are false, the last because the default "false" starts with 'f'.
        String string = json.optString(key, "false").trim();
        char c = (string.length() > 0 ? string.charAt(0) : '0');
        switch (c) {
            case 't':
            case 'T':
            case 'y':
            case 'Y':
                return true;
            default:
                return ('1' <= c && c <= '9');
        }
    }
}
