package com.belmenia.sdk;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * The JSON form of a {@link Device}: what registration sends and what the debug text shows.
 */
public class DeviceJSONBuilder {

    private final Device mDevice;
    private final JSONObject mJson = new JSONObject();

    public DeviceJSONBuilder(Device device) {
        mDevice = device;
    }

    public DeviceJSONBuilder addAll() throws JSONException {
        // What the service last said about the device, then what this install knows of itself.
        for (Iterator<String> keys = mDevice.mJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            mJson.put(key, mDevice.mJson.get(key));
        }
        mJson.putOpt("id", mDevice.getDeviceId());
        mJson.put("platform", "android");
        mJson.put("os_version", Build.VERSION.RELEASE);
        mJson.put("model", Build.MODEL);
        JSONObject attributes = new JSONObject();
        for (Map.Entry<String, Device.Attribute> entry : mDevice.mAttributes.entrySet()) {
            attributes.put(entry.getKey(), entry.getValue().toJson());
        }
        mJson.put("attributes", attributes);
        return this;
    }

    public JSONObject toJson() {
        return mJson;
    }
}
