/*
 * Collects typed attributes keyed by name and turns them into one JSON object, each value as its
 * type/value pair, for a single device update.
 */
package com.belmenia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes to set on the device in one request.
 */
public class AttributeMap {

    /**
     * Keeps insertion order in the JSON. A repeated key replaces the earlier entry: putString then
     * putInt on "age" sends the integer.
     */
    private final Map<String, Device.Attribute> mAttributes = new LinkedHashMap<>();

    public void putString(String key, String value) {
        mAttributes.put(key, new Device.Attribute("string", value));
    }

    public void putInt(String key, int value) {
        mAttributes.put(key, new Device.Attribute("integer", value));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Device.Attribute> entry : mAttributes.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }
}
