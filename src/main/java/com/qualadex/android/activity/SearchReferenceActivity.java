/*
 * Drives a search screen that hands the SearchView text to the fragment in the container and
 * reports opening, clearing and completing a search to analytics. onCreate picks the opening event
 * from the navigation destination. It reads the navigation extra int as one of the TYPE_ constants
 * to decide whether to focus the field, start voice input or do nothing. Each text change stores
 * the query and forwards it, and a submit only clears focus and reports the stored query.
 */
package com.qualadex.android.activity;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SearchQueryListener;
import com.qualadex.android.analytics.Analytics;

import java.util.HashMap;

public class SearchReferenceActivity extends ViewActivity implements SearchView.OnQueryTextListener {
    /**
     * The collection of supported types for search functionality.
     */
    public final static int TYPE_NONE = 0;
    public final static int TYPE_TEXT_SEARCH = 1;
    public final static int TYPE_VOICE_SEARCH = 2;

    // Inherited methods.
    /** {@inheritDoc} */
    @Override
    public int getContentView() {
        return R.layout.activity_reference_search;
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Only the "bookmarks" destination gets its own event; every other destination counts as
        // opening the search screen.
        switch (mNavigationItemAsset.getNavigationDestination()) {
            case "bookmarks":
                Analytics.getInstance().trackEvent(R.string.event_searched_bookmarks_screen);
                break;
            default:
                Analytics.getInstance().trackEvent(R.string.event_opened_search_screen);
                break;
        }

        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(this);
        }

        int type = mNavigationItemAsset.getExtraInt();
        Debug.v("type: %s", type);

        // A value matching none of the three types is ignored, the same as TYPE_NONE.
        switch (type) {
            case TYPE_NONE:
                // Do nothing.
                break;
            case TYPE_TEXT_SEARCH:
                // Set the focus in the SearchView object to display the soft keyboard.
                if (mSearchView != null) {
                    mSearchView.requestFocus();
                }
                break;
            case TYPE_VOICE_SEARCH:
                startVoiceRecognizer();
                break;
        }
        Debug.v("destination: %s", mNavigationItemAsset.getNavigationDestination());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onQueryTextChange(String query) {
        Debug.v("query: %s", query);
        if (mSearchView != null) {
            mSearchQuery = query;
            setSearchVoiceIconVisibility(query);
            // Pass the query to the fragment in the container.
            Fragment fragment = mFragmentManager.findFragmentById(R.id.container);
            // A fragment that doesn't implement SearchQueryListener gets no query, but the stored
            // field and the voice icon are still updated.
            if (fragment instanceof SearchQueryListener) {
                ((SearchQueryListener) fragment).setSearchQuery(query);
            }
            if (TextUtils.isEmpty(query)) {
                Analytics.getInstance().trackEvent(R.string.event_cleared_search);
            }
        }
        // Returning false leaves SearchView free to run its default handling of the text change.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mSearchView != null) {
            mSearchView.clearFocus();
            HashMap<String, String> payload = new HashMap<>();
            // The payload takes mSearchQuery, the text saved by the last onQueryTextChange, rather
            // than the submitted argument.
            payload.put(getString(R.string.property_query), mSearchQuery);
            Analytics.getInstance().trackEvent(R.string.event_completed_search, payload);
        }
        return true;
    }
}
