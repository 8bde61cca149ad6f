/*
 * Shows one category as a pager page. newInstance stores the page arguments, and onActivityCreated
 * starts the category loader. Its CategoryAssetLoader result replaces mAsset, and then the title
 * is set to that category's name. Loader ids other than 160 pass on to AssetPageFragment.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.qualadex.android.Debug;
import com.qualadex.android.loader.CategoryAssetLoader;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * A category page: the category (CategoryAssetLoader, with its type and state) by name.
 */
public class CategoryFragment extends AssetPageFragment {

    public static final int LOADER_CATEGORY = 160;

    public static CategoryFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull CategoryAsset category,
                                               int index, boolean hasPrevious, boolean hasNext) {
        Debug.v("category: %s, index: %d", category, index);
        CategoryFragment fragment = new CategoryFragment();
        fragment.setArguments(pageArguments(navigationItemAsset, category, index, hasPrevious, hasNext));
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation, initLoader reuses an existing loader and its result instead of
        // building a new one.
        mLoaderManager.initLoader(LOADER_CATEGORY, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id != LOADER_CATEGORY) {
            return super.onCreateLoader(id, args);
        }
        // The loader looks the category up by the id of the asset that was passed to newInstance.
        return new CategoryAssetLoader(mContext, mNavigationItemAsset, mAsset.getId(), true, true);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() != LOADER_CATEGORY) {
            super.onLoadFinished(loader, data);
            return;
        }
        // A null result keeps the asset from the arguments, so the title still shows that asset's
        // name.
        if (data != null) {
            mAsset = (CategoryAsset) data;
        }
        updateView(LOADER_CATEGORY);
    }

    @Override
    public void updateView(int type) {
        Debug.v("type: %d", type);
        // The name is read from whatever mAsset holds, which is the loaded category once
        // onLoadFinished has run.
        mTitleView.setText(((CategoryAsset) mAsset).getName());
    }
}
