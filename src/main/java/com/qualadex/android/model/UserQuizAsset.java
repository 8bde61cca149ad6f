package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;
import java.util.ArrayList;

/**
 * A custom quiz the user built: a name and the flashcards picked for it.
 */
@Api(path = "user_quizzes")
public class UserQuizAsset extends BaseAsset {

    public static final Creator<UserQuizAsset> CREATOR = new AssetCreator<>(UserQuizAsset.class);

    private String mName;
    private int mCategoryId;
    private int[] mFlashcardIds;
    private ArrayList<FlashcardAsset> mFlashcardAssets;

    public String getName() {
        return mName;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public int[] getFlashcardIds() {
        return mFlashcardIds;
    }

    public ArrayList<FlashcardAsset> getFlashcardAssets() {
        return mFlashcardAssets;
    }

    public void setFlashcardAssets(ArrayList<FlashcardAsset> flashcardAssets) {
        mFlashcardAssets = flashcardAssets;
    }
}
