package com.qualadex.android.model;

import java.util.Objects;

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

    /** The same item searched again is the same recent search, whatever its title. */
    @Override
    public boolean equals(Object object) {
        return object instanceof SavedSearch && ((SavedSearch) object).mId == mId && Objects.equals(((SavedSearch) object).mType, mType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mType);
    }
}
