package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * A study-strategy page.
 */
@Api(path = "study_strategies")
public class StudyStrategyAsset extends BaseAsset {

    public static final Creator<StudyStrategyAsset> CREATOR = new AssetCreator<>(StudyStrategyAsset.class);

    private String mTitle;
    private String mRawContent;

    public String getTitle() {
        return mTitle;
    }

    public String getRawContent() {
        return mRawContent;
    }
}
