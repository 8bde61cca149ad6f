package com.qualadex.android.model;

import android.os.Parcelable;

/**
 * Any content or user item with an id. Lists of mixed assets (home sections, tabs) are sorted
 * and passed in bundles, so every asset is Comparable and Parcelable.
 */
public interface Asset extends Parcelable, Comparable<Asset> {

    int getId();
}
