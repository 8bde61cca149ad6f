/*
 * Loads a user quiz with its flashcards and turns it into review data: the flashcard list plus one
 * CategoryInfo holding the quiz name, the longest streak, and the correct, incorrect and time
 * totals. The totals come from each flashcard's saved state, and the streak comes from the state
 * of the quiz's underlying category. If the quiz is not found, an empty LoaderData with an empty
 * list and a default holder is returned. The result is kept, so restarting the loader does not
 * reload.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;

import java.util.ArrayList;

public class CustomQuizReviewLoader extends AsyncTaskLoader<CustomQuizReviewLoader.LoaderData> {
    private NavigationItemAsset mNavigationItemAsset;

    private LoaderData mLoaderData;

    public CustomQuizReviewLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    protected void onStartLoading() {
        if (mLoaderData == null) {
            forceLoad();
        }
    }

    @Override
    public LoaderData loadInBackground() {
        Debug.v();

        Context context = getContext();
        mLoaderData = new LoaderData();

        UserQuizAsset userQuizAsset = AssetHelper.loadUserQuizWithFlashcards(context, mNavigationItemAsset.getId(), true);
        if (userQuizAsset != null) {

            // Calculate stats.
            int allCorrectTotal = 0;
            int allTime = 0;
            for (FlashcardAsset flashcardAsset : userQuizAsset.getFlashcardAssets()) {
                FlashcardState flashcardState = flashcardAsset.getFlashcardState();
                if (flashcardState != null) {
                    // getCorrect returns a Boolean that can be null, and only an explicit true
                    // counts as correct. Cards without any state add neither a correct answer nor
                    // time.
                    if (flashcardState.getCorrect() != null && flashcardState.getCorrect()) {
                        allCorrectTotal++;
                    }
                    allTime += flashcardState.getTimeInSeconds();
                }
            }

            // Get FlashcardAssets.
            mLoaderData.flashcardAssets = userQuizAsset.getFlashcardAssets();

            // Get CategoryInfo.
            CategoryState categoryState = AssetHelper.loadCategoryState(context.getContentResolver(), userQuizAsset.getCategoryId());
            CategoryAsset categoryAsset = new CategoryAsset();
            // The category asset is built here rather than loaded, and carries only the navigation
            // item's name.
            categoryAsset.setName(mNavigationItemAsset.getName());

            CategoryInfo categoryInfo = new CategoryInfo();
            categoryInfo.setModel(categoryAsset);
            // A missing category state gives a longest streak of 0.
            categoryInfo.longestStreak = categoryState != null ? categoryState.getLongestStreak() : 0;
            mLoaderData.categoryInfoHolder.categoryInfoList.add(categoryInfo);

            // Set stats.
            mLoaderData.categoryInfoHolder.allCorrectTotal = allCorrectTotal;
            // Incorrect is every other card, including cards with no state or a null answer. For
            // example, 10 cards with 6 correct give 4 incorrect.
            mLoaderData.categoryInfoHolder.allIncorrectTotal = mLoaderData.flashcardAssets.size() - allCorrectTotal;
            mLoaderData.categoryInfoHolder.allTime = allTime;
        }

        return mLoaderData;
    }

    public class LoaderData {
        public ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
        public CategoryInfoHolder categoryInfoHolder = new CategoryInfoHolder();
    }
}
