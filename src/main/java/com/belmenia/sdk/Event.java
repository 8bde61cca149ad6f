package com.belmenia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event kept by the {@link SessionTracker} until it is uploaded.
 */
public abstract class Event {

    private final String mName;
    private final long mCreatedAt = System.currentTimeMillis();

    protected Event(String name) {
        mName = name;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", mName).put("created_at", mCreatedAt);
    }
}
