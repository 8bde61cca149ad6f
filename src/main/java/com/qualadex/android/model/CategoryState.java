/*
 * Holds the user's progress in one category as read-only values: the status id, the longest streak
 * and a number. Instances are filled from outside, and CREATOR rebuilds them from a parcel.
 */
package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * The user's progress in one category.
 */
@Api(path = "category_states")
public class CategoryState extends BaseAsset {

    /**
     * Android looks up this static field by name to rebuild a CategoryState from a parcel.
     */
    public static final Creator<CategoryState> CREATOR = new AssetCreator<>(CategoryState.class);

    private int mCategoryStatusId;
    private int mLongestStreak;
    private int mNumber;

    public int getCategoryStatusId() {
        return mCategoryStatusId;
    }

    public int getLongestStreak() {
        return mLongestStreak;
    }

    public int getNumber() {
        return mNumber;
    }
}
