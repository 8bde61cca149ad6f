/*
 * Holds this install's id, plus the raw JSON and parsed attributes of the last device the service
 * returned. The id survives restarts in private preferences. update() is the only path that writes
 * the id and fills the static cache. A plain new Device() only reloads the stored id and leaves
 * the JSON and attributes empty.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This install as the messaging service knows it. The id the service gave it is kept in the
 * SDK's preferences; the last device the service returned is cached.
 */
public class Device {

    private static final String PREFS = "com.belmenia.sdk";
    private static final String KEY_DEVICE_ID = "device_id";
    private static Device sCached;

    private String mDeviceId;
    /**
     * The raw service answer, which DeviceJSONBuilder copies key by key into the registration
     * JSON.
     */
    JSONObject mJson = new JSONObject();
    final Map<String, Attribute> mAttributes = new LinkedHashMap<>();

    public Device() {
        mDeviceId = prefs().getString(KEY_DEVICE_ID, null);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public static Device fromCache() {
        return sCached;
    }

    public static void clearCache() {
        sCached = null;
    }

    /** Reads the device the service returned, keeps its id and caches it. */
    static Device update(JSONObject json) throws JSONException {
        Device device = new Device();
        // getString throws JSONException when the answer has no id, so nothing is stored or cached
        // in that case.
        device.mDeviceId = json.getString("id");
        device.mJson = json;
        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null) {
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                device.mAttributes.put(key, Attribute.fromJson(attributes.getJSONObject(key)));
            }
        }
        // apply() writes to disk later but updates the in-memory preferences at once, so a new
        // Device() made right after already sees this id.
        prefs().edit().putString(KEY_DEVICE_ID, device.mDeviceId).apply();
        sCached = device;
        return device;
    }

    private static SharedPreferences prefs() {
        return Carnival.getInstance().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A typed attribute value.
     */
    public static class Attribute {

        final String mType;
        final Object mValue;

        Attribute(String type, Object value) {
            mType = type;
            mValue = value;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("type", mType).put("value", mValue);
        }

        /**
         * Mirrors toJson; the value keeps whatever JSON type it had, such as a number or a string.
         */
        static Attribute fromJson(JSONObject json) throws JSONException {
            return new Attribute(json.getString("type"), json.get("value"));
        }
    }
}
