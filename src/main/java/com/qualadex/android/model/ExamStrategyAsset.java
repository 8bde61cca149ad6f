package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * An exam-strategy page.
 */
@Api(path = "exam_strategies")
public class ExamStrategyAsset extends BaseAsset {

    public static final Creator<ExamStrategyAsset> CREATOR = new AssetCreator<>(ExamStrategyAsset.class);

    private String mTitle;
    private String mRawContent;

    public String getTitle() {
        return mTitle;
    }

    public String getRawContent() {
        return mRawContent;
    }
}
