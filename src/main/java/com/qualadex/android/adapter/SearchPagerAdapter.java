package com.qualadex.android.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.fragment.SearchResultsFragment;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The pages of the tabbed content search: one per result group (a navigation item per content
 * type, named with its match count and holding the matches), each listing its matches.
 */
public class SearchPagerAdapter extends HomeAdapter {

    public SearchPagerAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, fragmentManager, navigationItemAsset);
        Debug.v();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A page lists its group's matches, not the screen of the group's destination.
        return SearchResultsFragment.newInstance(mAssets.get(position));
    }
}
