/*
 * Carries the images and the call-to-action link that promote another app. The values are filled
 * from outside and only read here.
 */
package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * A promotion for another app of the maker.
 */
@Api(path = "cross_sells")
public class CrossSellAsset extends BaseAsset {

    /**
     * Used by the platform to rebuild the promotion from a parcel.
     */
    public static final Creator<CrossSellAsset> CREATOR = new AssetCreator<>(CrossSellAsset.class);

    private String mAppPromotionalImageUrl;
    private String mAppIconUrl;
    private String mCtaLink;

    public String getAppPromotionalImageUrl() {
        return mAppPromotionalImageUrl;
    }

    public String getAppIconUrl() {
        return mAppIconUrl;
    }

    public String getCtaLink() {
        return mCtaLink;
    }
}
