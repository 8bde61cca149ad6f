package com.qualadex.android.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The pages of the tabbed content search: one per result group (a navigation item per content
 * type, named with its match count and holding the matches), each opened as the tabs open their
 * items.
 */
public class SearchPagerAdapter extends HomeAdapter {

    public SearchPagerAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, fragmentManager, navigationItemAsset);
        Debug.v();
    }
}
