/*
 * Background loader that runs one search query against each supported section and returns one
 * result group per section. Each group is labelled with the section name and hit count, sorted
 * into sections by purchase state, and keeps the section's destination. Groups are ordered by
 * result count, largest first.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class SearchLoader extends AsyncTaskLoader<ArrayList<NavigationItemAsset>> {

    /**
     * A HashSet has no set order, so the size sort at the end is what fixes the final order;
     * groups with equal counts keep whatever order the set gave.
     */
    private HashSet<NavigationItemAsset> mSupportedAssets;
    private String mSearchQuery;

    public SearchLoader(@NonNull Context context, @NonNull HashSet<NavigationItemAsset> supportedAssets, @Nullable String searchQuery) {
        super(context);

        Debug.v("query: %s", searchQuery);

        mSupportedAssets = supportedAssets;
        mSearchQuery = searchQuery;
    }

    @Override
    protected void onStartLoading() {
        // Always reload to get a fresh set of results.
        forceLoad();
    }

    @Override
    public ArrayList<NavigationItemAsset> loadInBackground() {
        Debug.v();

        // Despite its name, this times the whole search across every section.
        long totalBookmarksTime = System.currentTimeMillis();

        Context context = getContext();
        PurchaseOrderHelper.Data data = PurchaseOrderHelper.getPurchaseCategoryData(context);

        ArrayList<NavigationItemAsset> searchResultAssets = new ArrayList<>();

        String navigationDestination;
        for (NavigationItemAsset supportedAsset : mSupportedAssets) {

            NavigationItemAsset resultsNavigationAsset = new NavigationItemAsset();
            ArrayList<Listable> listables = new ArrayList<>();

            navigationDestination = supportedAsset.getNavigationDestination();

            // A destination not listed here keeps the empty list, so that section still appears as
            // a group with 0 results.
            switch(navigationDestination) {
                case "mnemonic_categories":
                case "mnemonics":
                    listables = AssetHelper.searchMnemonics(context.getContentResolver(), supportedAsset.getResourceId(), mSearchQuery);
                    break;
                case "flashcard_categories":
                case "flashcards":
                case "term_categories":
                case "terminology":
                case "term":
                    listables = AssetHelper.searchFlashcards(context.getContentResolver(), supportedAsset.getResourceId(), mSearchQuery);
                    break;
                case "topic_categories":
                case "topics":
                    // Topic search passes 0 and null as its last two arguments.
                    listables = AssetHelper.searchTopics(context.getContentResolver(), mSearchQuery, supportedAsset.getResourceId(), 0, null);
                    break;
            }

            // The count in the label is listables.size() at this point, before the list is passed
            // to sortListablesAddSections.
            resultsNavigationAsset.setName(context.getString(R.string.search_x_x, supportedAsset.getName(), listables.size()));

            PurchaseOrderHelper.sortListablesAddSections(listables, data);

            resultsNavigationAsset.setListables(listables);
            resultsNavigationAsset.setNavigationDestination(supportedAsset.getNavigationDestination());

            searchResultAssets.add(resultsNavigationAsset);
        }

        // Largest result sets first.
        Collections.sort(searchResultAssets, (lhs, rhs) ->
                lhs.getListables().size() < rhs.getListables().size() ? 1
                        : (lhs.getListables().size() > rhs.getListables().size() ? -1 : 0));

        Debug.v("time: %sms", System.currentTimeMillis() - totalBookmarksTime);

        return searchResultAssets;
    }
}
