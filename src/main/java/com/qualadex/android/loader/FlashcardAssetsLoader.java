/*
 * Loads the flashcards for one category id through AssetHelper on a background thread and caches
 * the list. onStartLoading only forces a load until the first result is stored.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.FlashcardAsset;

import java.util.ArrayList;

public class FlashcardAssetsLoader extends AsyncTaskLoader<ArrayList<FlashcardAsset>> {
    private int mCategoryId;

    private ArrayList<FlashcardAsset> mFlashcardAssets;

    public FlashcardAssetsLoader(@NonNull Context context, int categoryId) {
        super(context);

        Debug.v("categoryId: %s", categoryId);

        mCategoryId = categoryId;
    }

    @Override
    protected void onStartLoading() {
        if (mFlashcardAssets == null) {
            forceLoad();
        }
    }

    @Override
    public ArrayList<FlashcardAsset> loadInBackground() {
        Debug.v();

        // The category id is fixed when the loader is constructed, so every load of this instance
        // uses the same one.
        mFlashcardAssets = AssetHelper.loadFlashcards(getContext(), mCategoryId, true);

        return mFlashcardAssets;
    }
}
