/*
 * Describes a certification: its display name, an HTML description, the minimum credits needed and
 * the days in each period. All values are read-only once the asset is filled.
 * getDisplayNameAsSpanned turns the name's markup into styled text for display.
 */
package com.qualadex.android.model;

import android.text.Html;
import com.qualadex.android.annotation.Api;

/**
 * A certification the user can earn with credits from questions delivered over periods.
 */
@Api(path = "certifications")
public class CertificationAsset extends BaseAsset {

    public static final Creator<CertificationAsset> CREATOR = new AssetCreator<>(CertificationAsset.class);

    private String mDisplayName;
    private String mDescriptionHtml;
    private int mMinimumCreditsRequired;
    private int mDaysInPeriod;

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDescriptionHtml() {
        return mDescriptionHtml;
    }

    public int getMinimumCreditsRequired() {
        return mMinimumCreditsRequired;
    }

    public int getDaysInPeriod() {
        return mDaysInPeriod;
    }

    /**
     * A null name becomes the empty string before parsing, so the result is always styled text,
     * empty in that case.
     */
    public CharSequence getDisplayNameAsSpanned() {
        return Html.fromHtml(mDisplayName == null ? "" : mDisplayName);
    }
}
