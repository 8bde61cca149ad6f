package com.qualadex.android.model;

/**
 * What an exam-strategy and a study-strategy page hold: their content.
 */
public abstract class StrategyAsset extends BaseAsset {

    private String mRawContent;

    public String getRawContent() {
        return mRawContent;
    }
}
