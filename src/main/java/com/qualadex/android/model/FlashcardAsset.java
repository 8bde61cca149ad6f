package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * A question card in a category, with the user's state when joined.
 */
@Api(path = "flashcards")
public class FlashcardAsset extends BaseAsset {

    public static final Creator<FlashcardAsset> CREATOR = new AssetCreator<>(FlashcardAsset.class);

    private String mQuestion;
    private String mAnswer;
    private String mRationale;
    private int mCategoryId;
    private FlashcardState mFlashcardState;

    public String getQuestion() {
        return mQuestion;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public String getRationale() {
        return mRationale;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public FlashcardState getFlashcardState() {
        return mFlashcardState;
    }

    public void setFlashcardState(FlashcardState flashcardState) {
        mFlashcardState = flashcardState;
    }
}
