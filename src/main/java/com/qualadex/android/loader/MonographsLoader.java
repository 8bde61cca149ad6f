/*
 * Background loader that builds a list of monographs, and for bookmarks also topics, based on the
 * navigation destination it was given. It maps the destination string to a numeric case, then
 * calls the matching AssetHelper search or bookmark load with the search query and the purchased
 * ids. It keeps the built list so later starts do not reload.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class MonographsLoader extends AsyncTaskLoader<ArrayList<Listable>> {

    private ArrayList<Listable> mListables;

    private NavigationItemAsset mNavigationItemAsset;

    private String mSearchQuery;

    public MonographsLoader(@NonNull Context context,
                            @NonNull NavigationItemAsset navigationItemAsset,
                            @Nullable String searchQuery) {
        super(context);

        mNavigationItemAsset = navigationItemAsset;
        mSearchQuery = searchQuery;

        Debug.v("destination: %s, query: %s",
                mNavigationItemAsset.getNavigationDestination(),
                mSearchQuery);
    }

    @Override
    protected void onStartLoading() {
        if (mListables == null) {
            forceLoad();
        }
    }

    @Override
    public ArrayList<Listable> loadInBackground() {
        // Keep track of the total load time.
        long totalBookmarksTime = System.currentTimeMillis();

        Context context = getContext();

        ArrayList<Listable> listables = new ArrayList<>();

        // Retrieve the purchase monograph data (purchased status data).
        PurchaseOrderHelper.Data data = PurchaseOrderHelper.getPurchaseMonographData(context);

        // -1 marks a destination that none of the cases below handle; the list then stays empty
        // but is still stored and returned.
        int navigationDestinationType = -1;

        String navigationDestination = mNavigationItemAsset.getNavigationDestination();
        // The destination must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (navigationDestination) {
            case "internal_search_reference_monographs":
                navigationDestinationType = 0;
                break;
            case "monograph_category":
                navigationDestinationType = 1;
                break;
            case "monographs":
                navigationDestinationType = 2;
                break;
            case "bookmarks":
                navigationDestinationType = 3;
                break;
        }

        switch (navigationDestinationType) {
            case 0:
                // A reference search across monographs, with no category id passed.
                listables.addAll(AssetHelper.searchMonographs(context.getContentResolver(),
                        mSearchQuery, data.purchasedMonographIds));
                break;
            case 1:
                // Search the monographs of this category.
                listables.addAll(AssetHelper.searchMonographsDrugNames(context.getContentResolver(),
                        mSearchQuery, mNavigationItemAsset.getResourceId(), data.purchasedMonographIds));
                break;
            case 2:
                // Search all the monographs.
                listables.addAll(AssetHelper.searchMonographsDrugNames(context.getContentResolver(),
                        mSearchQuery,
                        0,
                        data.purchasedMonographIds));
                break;
            case 3:
                // Load the bookmarked monographs.
                listables.addAll(AssetHelper.loadBookmarkedTypesMonograph(context,
                        mSearchQuery,
                        data.purchasedMonographIds));
                // Load the bookmarked topics.
                PurchaseOrderHelper.Data topicData = PurchaseOrderHelper.getPurchaseTopicData(context);
                listables.addAll(AssetHelper.loadBookmarkedTypesTopic(context,
                        mSearchQuery,
                        topicData.purchasedTopicIds));
                break;
        }

        Debug.v("total monographs load time: %s", System.currentTimeMillis() - totalBookmarksTime);

        // Storing the list, empty or not, stops onStartLoading from forcing another load.
        mListables = listables;
        return mListables;

    }
}
