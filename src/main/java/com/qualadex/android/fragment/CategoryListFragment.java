package com.qualadex.android.fragment;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.adapter.CategoriesItemAdapter;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The category list of flashcards, terms, quizzes, progress, web pages and media (CategoriesLoader
 * by the item's destination); a tapped category opens its sub-categories or its content.
 */
public class CategoryListFragment extends CategoriesFragment {

    public static CategoryListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        CategoryListFragment fragment = new CategoryListFragment();
        setupInstance(navigationItemAsset, fragment, null, navigationItemAsset.getName(), false);
        return fragment;
    }

    @Override
    protected CategoriesItemAdapter setupAdapter() {
        return new CategoriesItemAdapter(mContext, mFragmentManager, mNavigationItemAsset, null);
    }
}
