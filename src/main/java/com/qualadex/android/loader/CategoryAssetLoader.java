/*
 * Loads a single category asset on a background thread and caches it so that later starts skip
 * reloading. For user-quiz destinations, it builds an asset holding only the given id and the
 * navigation item's name without querying. For all other destinations, it loads the category
 * through AssetHelper using the type and state join flags.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

public class CategoryAssetLoader extends AsyncTaskLoader<CategoryAsset> {

    private CategoryAsset mCategoryAsset;
    private int mCategoryId;
    private boolean mJoinType;
    private boolean mJoinState;
    private NavigationItemAsset mNavigationItemAsset;

    public CategoryAssetLoader(@NonNull Context context, @NonNull NavigationItemAsset navigation, int categoryId, boolean joinType, boolean joinState) {
        super(context);
        Debug.v("categoryId: %s, joinType: %b, joinState: %b", categoryId, joinType, joinState);
        mNavigationItemAsset = navigation;
        mCategoryId = categoryId;
        mJoinType = joinType;
        mJoinState = joinState;
    }

    @Override
    protected void onStartLoading() {
        // Loads only while nothing is cached.
        if (mCategoryAsset == null) {
            forceLoad();
        }
    }

    @Override
    public CategoryAsset loadInBackground() {
        Debug.v();

        // A user quiz gets an asset built here, not from the provider, so the join flags are
        // ignored.
        if (NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination())) {
            Debug.v("Custom quiz");
            mCategoryAsset = new CategoryAsset();
            mCategoryAsset.setId(mCategoryId);
            mCategoryAsset.setName(mNavigationItemAsset.getName());
        } else {
            mCategoryAsset = AssetHelper.loadCategory(getContext().getContentResolver(), mCategoryId, mJoinType, mJoinState);
        }

        Debug.v("categoryAsset: %s", mCategoryAsset);

        return mCategoryAsset;
    }

}
