package com.qualadex.android.model;

/**
 * A row of the searchable lists: a model asset and whether the user owns it.
 */
public interface Listable {

    Asset getModel();

    boolean isPurchased();

    void setPurchased(boolean purchased);
}
