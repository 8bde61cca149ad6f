/*
 * Loads a single flashcard by id on a background thread, choosing the category id to load it
 * under. When the navigation item leads to a user quiz, the stored category id is treated as a
 * user quiz id and swapped for that quiz's own category id. The loaded card is kept, so restarting
 * the loader does not reload it.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;

public class FlashcardAssetLoader extends AsyncTaskLoader<FlashcardAsset> {
    private NavigationItemAsset mNavigationItemAsset;

    private int mFlashcardId;
    private int mCategoryId;
    private boolean mJoinState;

    private FlashcardAsset mFlashcardAsset;

    public FlashcardAssetLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, int flashcardId, int categoryId, boolean joinState) {
        super(context);

        Debug.v("flashcardId: %s, categoryId: %s, joinState: %b", flashcardId, categoryId, joinState);

        mNavigationItemAsset = navigationItemAsset;
        mFlashcardId = flashcardId;
        mCategoryId = categoryId;
        mJoinState = joinState;
    }

    @Override
    protected void onStartLoading() {
        if (mFlashcardAsset == null) {
            forceLoad();
        }
    }

    @Override
    public FlashcardAsset loadInBackground() {
        Debug.v();

        Context context = getContext();

        int categoryId = mCategoryId;

        boolean isUserQuiz = NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination());
        Debug.v("isUserQuiz: %b", isUserQuiz);

        if (isUserQuiz) {
            // mCategoryId is passed here as the user quiz id. If no quiz is found, the original
            // value is still used as the category id below.
            UserQuizAsset userQuizAsset = AssetHelper.loadUserQuiz(context.getContentResolver(), mCategoryId);
            if (userQuizAsset != null) {
                categoryId = userQuizAsset.getCategoryId();
            }
        }

        mFlashcardAsset = AssetHelper.loadFlashcard(context, mFlashcardId, categoryId, mJoinState, isUserQuiz);

        return mFlashcardAsset;
    }
}
