/*
 * Loads the cross-sell assets through AssetHelper on a background thread and keeps the result, so
 * the loader does not query again once it has data.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.CrossSellAsset;

import java.util.ArrayList;

public class CrossSellsLoader extends AsyncTaskLoader<ArrayList<CrossSellAsset>> {
    private ArrayList<CrossSellAsset> mCrossSellAssets;

    public CrossSellsLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // A null list means no load has finished yet; after the first result, restarting the
        // loader reuses it.
        if (mCrossSellAssets == null) {
            forceLoad();
        }
    }

    @Override
    public ArrayList<CrossSellAsset> loadInBackground() {
        mCrossSellAssets = AssetHelper.loadCrossSellAssets(getContext().getContentResolver());
        return mCrossSellAssets;
    }
}
