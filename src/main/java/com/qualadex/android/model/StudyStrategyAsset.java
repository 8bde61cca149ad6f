package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * A study-strategy page.
 */
@Api(path = "study_strategies")
public class StudyStrategyAsset extends StrategyAsset {

    public static final Creator<StudyStrategyAsset> CREATOR = new AssetCreator<>(StudyStrategyAsset.class);
}
