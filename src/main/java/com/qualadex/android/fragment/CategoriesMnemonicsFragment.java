/*
 * Shows a list of mnemonic items for a navigation item, optionally laid out as a plain list and
 * with a search bar whose text filters the adapter. The factory methods add the list and
 * search-bar flags to the arguments that CategoriesFragment.setupInstance attaches. onCreate reads
 * those flags back. It then takes the mnemonics from the ARGS_MNEMONIC_LIST argument, or, if that
 * is absent, loads them for each category id, and hands them to the adapter. onCreateView wires
 * the SearchView to this fragment's query callbacks. The current query is saved in
 * onSaveInstanceState and put back into the SearchView when the fragment is recreated.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.CategoriesMnemonicItemAdapter;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class CategoriesMnemonicsFragment extends CategoriesFragment implements SearchView.OnQueryTextListener {

    /**
     * Callers may put a parcelable list under this key so that onCreate uses it instead of
     * querying the content resolver.
     */
    public static final String ARGS_MNEMONIC_LIST = "args_mnemonic_list";
    public static final String ARGS_SHOW_SEARCH_BAR = "args_show_search_bar";

    private static final String ARGS_SHOW_AS_LIST = "args_show_as_list";

    private static final String ARGS_SEARCH_QUERY = "args_search_query";

    /**
     * Defaults to true so the search bar still shows when no arguments exist; onCreate overwrites
     * it from the arguments.
     */
    private boolean mShowSearchBar = true;

    /**
     * Shorthand that uses the navigation item's name as the title and always enables the search
     * bar.
     */
    public static CategoriesMnemonicsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, boolean showAsList) {
        return newInstance(navigationItemAsset, navigationItemAsset.getName(), showAsList, true);
    }

    public static CategoriesMnemonicsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull String title, boolean showAsList, boolean showSearchBar) {
        Debug.v();

        CategoriesMnemonicsFragment fragment = new CategoriesMnemonicsFragment();

        CategoriesFragment.setupInstance(navigationItemAsset, fragment, null, title, false);

        // The flags go into the Bundle that setupInstance attached, so getArguments() must be
        // non-null here or the puts throw.
        Bundle bundle = fragment.getArguments();
        bundle.putBoolean(ARGS_SHOW_AS_LIST, showAsList);
        bundle.putBoolean(ARGS_SHOW_SEARCH_BAR, showSearchBar);

        return fragment;
    }

    /**
     * The casts of mAdapter to CategoriesMnemonicItemAdapter elsewhere in this class assume it
     * holds this adapter type.
     */
    @Override
    protected CategoriesMnemonicItemAdapter setupAdapter() {
        return new CategoriesMnemonicItemAdapter(mContext, mFragmentManager, mNavigationItemAsset);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        Bundle bundle = getArguments();
        if (bundle != null) {

            mShowSearchBar = bundle.getBoolean(ARGS_SHOW_SEARCH_BAR, true);

            // A missing key reads as false, so the adapter's list mode stays off unless a factory
            // set it.
            boolean showAsList = bundle.getBoolean(ARGS_SHOW_AS_LIST);
            ((CategoriesMnemonicItemAdapter)mAdapter).setShowAsList(showAsList);

            // List of Mnemonic items may be sent via arguments
            ArrayList mnemonics = bundle.getParcelableArrayList(ARGS_MNEMONIC_LIST);

            // With no passed list, results are appended per category id in order. For extra ints
            // {3, 7}, "3" is queried, then "7", and an item returned by both appears twice.
            if (mnemonics == null) {

                // Get data from the DB
                mnemonics = new ArrayList<>();
                for (int categoryId : mNavigationItemAsset.getExtraInts()) {
                    mnemonics.addAll(AssetHelper.loadMnemonics(mContext.getContentResolver(), String.valueOf(categoryId)));
                }

            }

            // An empty result never reaches setMnemonicsList; the adapter is given a null search
            // query instead.
            if (mnemonics.size() > 0) {
                ((CategoriesMnemonicItemAdapter)mAdapter).setMnemonicsList(mnemonics);
            } else {
                ((CategoriesMnemonicItemAdapter)mAdapter).setSearchQuery(null);
            }

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // When the flag is false, the SearchView keeps its layout visibility and gets no listener,
        // so typing never reaches the adapter.
        if (mShowSearchBar) {
            SearchView searchView = mView.findViewById(R.id.search);
            searchView.setOnQueryTextListener(this);
            searchView.setVisibility(View.VISIBLE);

            //if we had the search query stored, set it on the search view
            if (savedInstanceState != null) {
                String query = savedInstanceState.getString(ARGS_SEARCH_QUERY);
                if (!TextUtils.isEmpty(query)) {
                    // Passing false means onQueryTextSubmit is not fired, but the text change
                    // still reaches onQueryTextChange, which re-applies the saved filter to the
                    // adapter.
                    searchView.setQuery(query, false);
                }
            }
        }

        return mView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The keyboard is hidden on the Up action, and the super result is still returned so the
        // normal navigation proceeds.
        if (id == android.R.id.home) {
            Utils.hideKeyboard(mContext, null);
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Debug.v("Changed query: %s", newText);
        // A null text is ignored, while an empty string is passed on to the adapter as the query.
        if (newText != null) {
            ((CategoriesMnemonicItemAdapter)mAdapter).setSearchQuery(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Debug.v("Submitted query: %s", query);
        // Returning false leaves the SearchView's default submit behaviour in place; filtering
        // already happens as the text changes.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v();

        // Store the title on the navigation item
        mNavigationItemAsset.setExtraString(mTitle);

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        //store the search query
        outState.putString(ARGS_SEARCH_QUERY,((CategoriesMnemonicItemAdapter)mAdapter).getSearchQuery());
        // The saved query may be null; the restore path in onCreateView skips null or empty
        // values.
        super.onSaveInstanceState(outState);
    }
}
