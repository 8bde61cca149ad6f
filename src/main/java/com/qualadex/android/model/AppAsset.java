/*
 * Holds the product's app row: its name, contact and social links as strings, the purchase order
 * type name, and a trial period. CREATOR rebuilds an instance from the JSON that BaseAsset writes
 * to a Parcel.
 */
package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * The product itself: its name, contact and links, and the purchase order type it sells.
 */
@Api(path = "apps")
public class AppAsset extends BaseAsset {

    public static final Creator<AppAsset> CREATOR = new AssetCreator<>(AppAsset.class);

    private String mProductName;
    private String mProductEmail;
    private String mPurchaseOrderTypeName;
    private String mFacebookLink;
    private String mTwitterLink;
    /**
     * Of all the fields, only this one has a setter, so it is the only value callers can change
     * after the asset is filled.
     */
    private int mSubscriptionTrialPeriod;

    public String getProductName() {
        return mProductName;
    }

    public String getProductEmail() {
        return mProductEmail;
    }

    public String getPurchaseOrderTypeName() {
        return mPurchaseOrderTypeName;
    }

    public String getFacebookLink() {
        return mFacebookLink;
    }

    public String getTwitterLink() {
        return mTwitterLink;
    }

    public int getSubscriptionTrialPeriod() {
        return mSubscriptionTrialPeriod;
    }

    public void setSubscriptionTrialPeriod(int subscriptionTrialPeriod) {
        mSubscriptionTrialPeriod = subscriptionTrialPeriod;
    }
}
