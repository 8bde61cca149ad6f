/*
 * Holds a drug monograph: generic and trade names, rating, description, publisher data,
 * timestamps, the owning category and a raw JSON block of data attributes. The monograph is its
 * own model for lists and sync, and it reports its type as "monograph". That string matches the
 * monograph destination in NavigationDestination and the "type" of monograph results in an online
 * search reply. A purchased flag set from outside marks ownership.
 */
package com.qualadex.android.model;

import com.google.gson.JsonElement;
import com.qualadex.android.annotation.Api;

/**
 * A drug monograph of the reference. It is its own list model; the page is rendered from the
 * product var monograph_template with these values and the data attributes.
 */
@Api(path = "monographs")
public class MonographAsset extends BaseAsset implements Syncable, SyncableInfo {

    /**
     * The platform uses this field to recreate a monograph from a parcel.
     */
    public static final Creator<MonographAsset> CREATOR = new AssetCreator<>(MonographAsset.class);

    private String mGenericName;
    private String mTradeNames;
    private String mLrcRating;
    private String mDescription;
    private String mPublisherId;
    private long mPublisherLastUpdatedAt;
    private long mUpdatedAt;
    /**
     * Kept as an unparsed JSON tree so that any attribute shape survives; readers pick the values
     * they need.
     */
    private JsonElement mDataAttributes;
    private int mCategoryId;
    private boolean mPurchased;

    public String getGenericName() {
        return mGenericName;
    }

    public String getTradeNames() {
        return mTradeNames;
    }

    public String getLrcRating() {
        return mLrcRating;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPublisherId() {
        return mPublisherId;
    }

    public long getPublisherLastUpdatedAt() {
        return mPublisherLastUpdatedAt;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public JsonElement getDataAttributes() {
        return mDataAttributes;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }

    /**
     * A fixed tag for this asset kind. Code that groups or filters by type relies on this exact
     * spelling.
     */
    @Override
    public String getType() {
        return "monograph";
    }

    /**
     * Returns itself. MonographDrugNameInfo rows wrap a monograph so that one monograph can appear
     * under each of its names.
     */
    @Override
    public MonographAsset getModel() {
        return this;
    }
}
