package com.qualadex.android.model;

/**
 * A list row for one drug name (generic or trade) that leads to its monograph.
 */
public class MonographDrugNameInfo implements Listable {

    public String name;

    private MonographAsset mModel;
    private boolean mPurchased;

    public MonographDrugNameInfo(String name, MonographAsset model) {
        this.name = name;
        mModel = model;
    }

    @Override
    public MonographAsset getModel() {
        return mModel;
    }

    @Override
    public boolean isPurchased() {
        return mPurchased;
    }

    @Override
    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }
}
