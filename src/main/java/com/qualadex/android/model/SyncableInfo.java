package com.qualadex.android.model;

/**
 * A list row whose model is a syncable asset; topics and monographs are their own rows.
 */
public interface SyncableInfo extends Listable {

    @Override
    Syncable getModel();
}
