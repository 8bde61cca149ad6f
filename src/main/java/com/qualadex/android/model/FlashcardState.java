package com.qualadex.android.model;

import android.database.Cursor;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.annotation.Api;

/**
 * The user's answer state of one flashcard: colour status, last result (null when never
 * answered), bookmark, time spent and an optional drawing image.
 */
@Api(path = "flashcard_states")
public class FlashcardState extends BaseAsset {

    public static final Creator<FlashcardState> CREATOR = new AssetCreator<>(FlashcardState.class);

    private int mFlashcardStatusId;
    private Boolean mCorrect;
    private boolean mBookmarked;
    private int mTimeInSeconds;
    private String mImageUrl;
    private String mLocalImageUrl;

    public FlashcardState() {
    }

    /**
     * Reads the current row, e.g. of DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS.
     */
    public FlashcardState(Cursor cursor) {
        AssetFactory.fillFromCursor(this, cursor);
    }

    public int getFlashcardStatusId() {
        return mFlashcardStatusId;
    }

    public Boolean getCorrect() {
        return mCorrect;
    }

    public boolean getBookmarked() {
        return mBookmarked;
    }

    public int getTimeInSeconds() {
        return mTimeInSeconds;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getLocalImageUrl() {
        return mLocalImageUrl;
    }
}
