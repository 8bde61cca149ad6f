/*
 * Lists monographs, monograph categories or both for a navigation item. Its navigation destination
 * string decides what is loaded, which analytics event is sent, whether the index bar shows and
 * which search hint is used. Every switch here is on a String, so the destination must be non-null
 * or it throws a NullPointerException. startLoaders clears the items, destroys loaders 200,
 * LOADER_CATEGORIES and 400, and then restarts only the loaders that the destination needs. Each
 * loader that finishes is destroyed, and its results are passed to addItems, monographs with true
 * and categories with false. The bookmarks destination reloads and resets its title on every
 * onResume.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CategoriesItemAdapter;
import com.qualadex.android.adapter.CategoriesMonographsAdapter;
import com.qualadex.android.adapter.SearchableListAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.loader.MonographsLoader;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class CategoriesMonographsFragment extends SearchableListFragment {

    public static CategoriesMonographsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {

        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        CategoriesMonographsFragment fragment = new CategoriesMonographsFragment();

        // The item's name is used as the title.
        CategoriesFragment.setupInstance(navigationItemAsset, fragment, null, navigationItemAsset.getName(), false);

        return fragment;

    }

    @Override
    String[] getSupportedDestinations() {
        return new String[] { "monograph_categories", "monograph_category", "monographs", "monograph" };
    }

    @Override
    protected CategoriesItemAdapter setupAdapter() {
        return new CategoriesMonographsAdapter(mContext, mNavigationItemAsset);
    }

    @Override
    protected void startLoaders() {

        // Clear loaders
        mLoaderManager.destroyLoader(200);
        mLoaderManager.destroyLoader(LOADER_CATEGORIES);
        mLoaderManager.destroyLoader(400);

        // Clear items
        mItems.clear();

        String destination = mNavigationItemAsset.getNavigationDestination();
        // "bookmarks", "monographs" and "monograph_category" load monographs only, and
        // "monograph_categories" loads categories only. The search destination loads both unless
        // an online search starts. Any other destination starts nothing and leaves the list empty.
        switch (destination) {
            case "bookmarks":
            case "monographs":
            case "monograph_category": {
                mLoaderManager.restartLoader(200, null, this);
                break;
            }
            case "monograph_categories": {
                mLoaderManager.restartLoader(LOADER_CATEGORIES, null, this);
                break;
            }
            case "internal_search_reference_monographs": {
                // When startOnlineSearch returns true, neither local loader starts for the search
                // destination.
                if (!startOnlineSearch()) {
                    mLoaderManager.restartLoader(200, null, this);
                    mLoaderManager.restartLoader(LOADER_CATEGORIES, null, this);
                }
                break;
            }
            default: {
                break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String destination = mNavigationItemAsset.getNavigationDestination();
        // Bookmarks and the search screen hide the index bar; the search screen sends no analytics
        // event. The cast assumes the adapter is a SearchableListAdapter.
        switch (destination) {
            case "monograph_categories": {
                Analytics.getInstance().trackEvent(R.string.event_viewed_monograph_category_screen);
                break;
            }
            case "monographs":
            case "monograph_category": {
                Analytics.getInstance().trackEvent(R.string.event_viewed_medications_screen);
                break;
            }
            case "bookmarks": {
                Analytics.getInstance().trackEvent(R.string.event_viewed_bookmarks_screen);
                //no index for the bookmarks screen
                ((SearchableListAdapter) mAdapter).setIndexBarVisible(false);
                break;
            }
            case "internal_search_reference_monographs": {
                //no index for the search screen
                ((SearchableListAdapter) mAdapter).setIndexBarVisible(false);
                break;
            }
        }

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 200:
                // mSearchQuery is read once, when the loader is built, so a new query only takes
                // effect through a restart such as startLoaders.
                return new MonographsLoader(mContext, mNavigationItemAsset, mSearchQuery);
            default:
                return super.onCreateLoader(id, args);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int id = loader.getId();
        switch (id) {

            case LOADER_CATEGORIES:

                // We're done, stop the loader
                mLoaderManager.destroyLoader(LOADER_CATEGORIES);

                // Add categories and finish
                CategoryInfoHolder categoryInfoHolder = (CategoryInfoHolder)data;
                // On the search destination both loaders run, so categories and monographs may
                // arrive in either order.
                addItems(categoryInfoHolder.categoryInfoList, false);
                break;

            case 200:

                // We're done, stop the loader
                mLoaderManager.destroyLoader(200);

                // Add monographs and finish
                ArrayList monographs = (ArrayList) data;
                addItems(monographs, true);
                break;
            default:
                super.onLoadFinished(loader, data);
        }
    }

    @Override
    String getSubscribeBannerDefaultText() {
        return getString(R.string.subscribe_now_to_access_monographs);
    }

    /**
     * Only "bookmarks" does work on resume, re-titling the screen and reloading from scratch
     * through startLoaders; the other cases are no-ops.
     */
    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
        String destination = mNavigationItemAsset.getNavigationDestination();
        switch (destination) {
            case "bookmarks": {
                Debug.v("Bookmarks");
                setToolbarTitle(mNavigationItemAsset.getName());
                startLoaders();
                break;
            }
            case "monographs": {
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    void setUpSearchView() {
        // The super setup runs first, and then a hint is chosen per destination. Destinations not
        // matched leave the hint null.
        super.setUpSearchView();

        String hint = null;
        String destination = mNavigationItemAsset.getNavigationDestination();
        switch (destination) {
            case "bookmarks": {
                hint = getString(R.string.search_bookmarks);
                break;
            }
            case "internal_search_reference_monographs": {
                hint = getString(R.string.search);
                break;
            }
            case "monograph_category": {
                // The category lookup uses the item's resource id; if none is found the generic
                // search text is used, otherwise the name fills search_x, e.g. a category named
                // "Cardiac".
                CategoryAsset category = AssetHelper.loadCategory(mContext.getContentResolver(), mNavigationItemAsset.getResourceId(), false, false);
                hint = category != null ? getString(R.string.search_x, category.getName()) : getString(R.string.search);
                break;
            }
            case "monographs": {
                hint = getString(R.string.search_all_medications);
                break;
            }
            case "monograph_categories": {
                hint = getString(R.string.search_all_categories);
                break;
            }
            default: {
                break;
            }
        }

        // A host without a search box (the drug lists' screen) gets the list's own search bar.
        if (hint != null && !setSearchViewHint(hint)) {
            // Because && short-circuits, a null hint calls neither setSearchViewHint nor
            // inflateSearchBar.
            inflateSearchBar().setQueryHint(hint);
        }
    }
}
