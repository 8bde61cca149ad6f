package com.qualadex.android.model;

/**
 * A synced asset that names its own type ("topic", "monograph") for recent searches, bookmarks
 * and analytics.
 */
public interface Syncable extends Asset {

    String getType();
}
