/*
 * Loads a single strategy asset by id, choosing study strategies or exam strategies from the
 * navigation item's destination. The loaded asset is stored in mStrategyAsset, so onStartLoading
 * forces a load only while that field is still null.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Loads one exam strategy or study strategy, by the navigation item's destination, once.
 */
public class StrategyAssetLoader extends AsyncTaskLoader<BaseAsset> {

    private NavigationItemAsset mNavigationItemAsset;
    private String mStrategyId;
    private BaseAsset mStrategyAsset;

    public StrategyAssetLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull String strategyId) {
        super(context);
        Debug.v("strategyId: %s", strategyId);
        mNavigationItemAsset = navigationItemAsset;
        mStrategyId = strategyId;
    }

    @Override
    protected void onStartLoading() {
        // A lookup that returned null leaves the field null, so the load is forced again on the
        // next start.
        if (mStrategyAsset == null) {
            forceLoad();
        }
    }

    @Override
    public BaseAsset loadInBackground() {
        Debug.v();
        // Any destination that is not a study strategy is looked up as an exam strategy.
        if (NavigationDestination.isStudyStrategy(mNavigationItemAsset.getNavigationDestination())) {
            mStrategyAsset = AssetHelper.loadStudyStrategy(getContext().getContentResolver(), mStrategyId);
        } else {
            mStrategyAsset = AssetHelper.loadExamStrategy(getContext().getContentResolver(), mStrategyId);
        }
        return mStrategyAsset;
    }
}
