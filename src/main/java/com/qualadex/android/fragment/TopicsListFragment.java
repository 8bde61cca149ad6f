/*
 * Lists topics and topic categories, and chooses its loaders from the navigation item's
 * destination string. startLoaders clears earlier results. For "topics" it runs only the online
 * search loader 300. For "interal_search_reference_topics" it tries an online search first, and
 * otherwise runs the base loaders together with 300. Other destinations use the base loaders
 * alone. onLoadFinished adds loader 300 results directly, and does the same for category results
 * under the internal destination. onResume restarts loading unless the destination is
 * "topic_categories" or loader 300 already exists.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CategoriesItemAdapter;
import com.qualadex.android.adapter.CategoriesTopicsAdapter;
import com.qualadex.android.adapter.SearchableListAdapter;
import com.qualadex.android.loader.TopicsLoader;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class TopicsListFragment extends SearchableListFragment {
    public static TopicsListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        TopicsListFragment listFragment = new TopicsListFragment();
        // Argument setup is delegated to CategoriesFragment.setupInstance, which receives the
        // item's name.
        CategoriesFragment.setupInstance(navigationItemAsset, listFragment, null, navigationItemAsset.getName(), false);

        return listFragment;
    }

    @Override
    String getSubscribeBannerDefaultText() {
        return getString(R.string.subscribe_now_to_access_topics);
    }

    @Override
    String[] getSupportedDestinations() {
        // The three destination strings this fragment handles.
        return new String[]{"topic_categories", "topics", "topic"};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After logging, the alphabetical index bar is hidden, which needs mAdapter to be a
        // SearchableListAdapter by this point.
        Debug.v();

        ((SearchableListAdapter) mAdapter).setIndexBarVisible(false);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Debug.v(id);

        switch (id) {
            case 300: //Online Topic Search
                // Loader 300 captures mSearchQuery when it is created, so the query must be set
                // before the loader is restarted.
                return new TopicsLoader(mContext, mNavigationItemAsset, mSearchQuery);
            default:
                return super.onCreateLoader(id, args);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int id = loader.getId();
        Debug.v(id);

        switch (id) {
            case LOADER_CATEGORIES:
                // Internal reference topics search.
                if ("interal_search_reference_topics".equals(mNavigationItemAsset.getNavigationDestination())) {
                    // The loader is destroyed before its items are added, so a later start creates
                    // a fresh load instead of getting this result again.
                    mLoaderManager.destroyLoader(id);
                    addItems(((CategoryInfoHolder) data).categoryInfoList, false);
                } else {
                    super.onLoadFinished(loader, data);
                }
                break;
            case 300:
                // Online topics search.
                mLoaderManager.destroyLoader(id);
                // Online results are appended with the flag true, while the category results above
                // use false.
                addItems((ArrayList) data, true);
                break;
            default:
                super.onLoadFinished(loader, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v();

        // Restarting while loader 300 exists would destroy a search that is still in progress.
        if (!"topic_categories".equals(mNavigationItemAsset.getNavigationDestination()) &&
                mLoaderManager.getLoader(300) == null) {
            // Only restart loaders when no topics loader is running.
            startLoaders();
        }
    }

    @Override
    void setUpSearchView() {
        super.setUpSearchView();

        // Set search hint for any type of online search.
        boolean setSearchHint = false;

        String destination = mNavigationItemAsset.getNavigationDestination();
        // setSearchViewHint returns whether the hint was applied. Destinations not listed here
        // leave the flag false.
        switch (destination) {
            case "interal_search_reference_topics":
                setSearchHint = setSearchViewHint(getString(R.string.search));
                break;
            case "topic_categories":
                setSearchHint = setSearchViewHint(getString(R.string.search_all_categories));
                break;
            case "topics":
                setSearchHint = setSearchViewHint(getString(R.string.search_all_topics));
                break;
        }

        if (setSearchHint) {
            return;
        }

        // The search bar is inflated only when no hint was applied.
        inflateSearchBar();
    }

    @Override
    protected CategoriesItemAdapter setupAdapter() {
        return new CategoriesTopicsAdapter(mContext, mFragmentManager, mNavigationItemAsset);
    }

    @Override
    protected void startLoaders() {
        // All three loaders are destroyed and the items cleared, so results from an earlier run
        // cannot mix with the new ones.
        mLoaderManager.destroyLoader(LOADER_CATEGORIES);
        mLoaderManager.destroyLoader(300);
        mLoaderManager.destroyLoader(400);
        mItems.clear();

        switch (mNavigationItemAsset.getNavigationDestination()) {
            case "interal_search_reference_topics":
                // A true result means an online search took over, so no other loaders are started.
                if (startOnlineSearch()) {
                    return;
                }
                // Set up Categories/Topics Loader.
                super.startLoaders();
                // Loader 300 is restarted after the base loaders, so category and topic results
                // both go through onLoadFinished.
                mLoaderManager.restartLoader(300, null, this);
                break;
            case "topics":
                mLoaderManager.restartLoader(300, null, this);
                break;
            default:
                super.startLoaders();
                break;
        }
    }
}
