/*
 * Holds a question card (question, answer, rationale and owning category) with two values set
 * after loading. The first is the user's FlashcardState, attached when the state is joined in. The
 * second is the purchased flag that Listable needs. The card returns itself as its list model, so
 * a list of cards needs no wrapper rows.
 */
package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * A question card in a category, with the user's state when joined. It is its own list row.
 */
@Api(path = "flashcards")
public class FlashcardAsset extends BaseAsset implements Listable {

    public static final Creator<FlashcardAsset> CREATOR = new AssetCreator<>(FlashcardAsset.class);

    private int mCategoryId;
    private String mQuestion;
    private String mAnswer;
    private String mRationale;
    /**
     * Null until setFlashcardState attaches a state; callers must allow for a card with no state.
     */
    private FlashcardState mFlashcardState;
    private boolean mPurchased;

    public int getCategoryId() {
        return mCategoryId;
    }

    public FlashcardState getFlashcardState() {
        return mFlashcardState;
    }

    public void setFlashcardState(FlashcardState flashcardState) {
        mFlashcardState = flashcardState;
    }

    /**
     * The card is its own model, unlike MonographDrugNameInfo, which wraps a separate asset.
     */
    @Override
    public FlashcardAsset getModel() {
        return this;
    }

    @Override
    public boolean isPurchased() {
        return mPurchased;
    }

    @Override
    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public String getRationale() {
        return mRationale;
    }
}
