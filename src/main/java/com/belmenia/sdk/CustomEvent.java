package com.belmenia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event the app logs by name, tagged with its source and optional metadata.
 */
public class CustomEvent extends Event {

    private final String mSource;
    private final JSONObject mMetadata;

    public CustomEvent(String source, String name, JSONObject metadata) {
        super(name);
        mSource = source;
        mMetadata = metadata;
    }

    public CustomEvent(String source, String name) {
        this(source, name, null);
    }

    @Override
    JSONObject toJson() throws JSONException {
        return super.toJson().put("type", "custom").put("source", mSource).putOpt("metadata", mMetadata);
    }
}
