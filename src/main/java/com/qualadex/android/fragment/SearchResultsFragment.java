package com.qualadex.android.fragment;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.adapter.CategoriesItemAdapter;
import com.qualadex.android.adapter.SearchResultsAdapter;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * A tab of the tabbed content search: the matches its group's item holds, loaded by SearchLoader.
 * It loads nothing and leaves the toolbar title alone.
 */
public class SearchResultsFragment extends CategoriesFragment {

    public static SearchResultsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        SearchResultsFragment fragment = new SearchResultsFragment();
        setupInstance(navigationItemAsset, fragment, null, null, false);
        return fragment;
    }

    @Override
    protected CategoriesItemAdapter setupAdapter() {
        return new SearchResultsAdapter(mContext, mFragmentManager, mNavigationItemAsset);
    }

    @Override
    protected void startLoaders() {
        Debug.v();
    }
}
