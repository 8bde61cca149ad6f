package com.qualadex.android.model;

/**
 * A recent reference search the user opened: a topic, monograph category or monograph.
 */
public class SavedSearch {

    private int mId;
    private String mTitle;
    private String mType;

    public SavedSearch(int id, String title, String type) {
        mId = id;
        mTitle = title;
        mType = type;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }
}
