package com.belmenia.sdk;

import org.json.JSONObject;

/**
 * One recommended piece of content, as the service describes it.
 */
public class ContentItem {

    private final String mTitle;
    private final String mUrl;

    ContentItem(JSONObject json) {
        mTitle = json.optString("title");
        mUrl = json.optString("url");
    }

    @Override
    public String toString() {
        return mTitle + " " + mUrl;
    }
}
