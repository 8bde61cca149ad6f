/*
 * Exam-strategy page that takes all its content and behaviour from StrategyAsset.
 */
package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * An exam-strategy page.
 */
@Api(path = "exam_strategies")
public class ExamStrategyAsset extends StrategyAsset {

    public static final Creator<ExamStrategyAsset> CREATOR = new AssetCreator<>(ExamStrategyAsset.class);
}
