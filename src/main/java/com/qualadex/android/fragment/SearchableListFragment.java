/*
 * Abstract base for list screens that search a category tree locally and, when possible, online.
 * The starting query comes from the navigation item and is applied as soon as the view is built.
 * Loader 400 runs the online search, and its results go through addItems, which collects
 * everything in mItems and hands it to the adapter only once loaders 200, 300, LOADER_CATEGORIES
 * and 400 have all been destroyed. With nothing to show, the blank-state holder displays recent
 * searches, an empty-destination message or a zero-results message. Subclasses supply the
 * supported destinations and the banner's default text, and may override setUpSearchView.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SearchQueryListener;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.RecentSearchesAdapter;
import com.qualadex.android.adapter.SearchableListAdapter;
import com.qualadex.android.loader.CategoriesLoader;
import com.qualadex.android.loader.SearchOnlineLoader;
import com.qualadex.android.model.App;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;

abstract public class SearchableListFragment extends CategoriesFragment implements SearchQueryListener {

    /**
     * Accumulated results across loaders; cached items are put in front and everything else is
     * appended, in arrival order.
     */
    ArrayList<Listable> mItems = new ArrayList<>();

    String mSearchQuery;
    private String mSuggestion;
    /**
     * Set when an online search reports failure and not reset anywhere in this class, so later
     * searches in this fragment stay offline.
     */
    private boolean mOnlineSearchUnavailable;

    /**
     * Null when no user asset loads for the active user, and in that case startOnlineSearch never
     * starts loader 400.
     */
    private UserAsset mUserAsset;

    private ArrayList<SavedSearch> mRecentSearches = new ArrayList<>();
    private RecentSearchesAdapter mRecentSearchesAdapter;

    private TextView mSuggestionView;
    private TextView mOfflineSearch;
    private TextView mSubscribeBanner;
    private View mBlankStateHolder;
    private View mBlankState;
    private ImageView mBlankStateIcon;
    private TextView mBlankStateTitle;
    private TextView mBlankStateSubtitle;
    private RecyclerView mRecentSearchesRecyclerView;
    private TextView mClearRecentSearches;
    private IndexFastScrollRecyclerView mIndexSearchResultsRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded once per creation, so logging in while this fragment lives does not enable online
        // search.
        mUserAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));

        // Get initial search query.
        mSearchQuery = mNavigationItemAsset.getExtraString();

        // Setup RecentSearchesAdapter.
        mRecentSearchesAdapter = new RecentSearchesAdapter(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_searchable_list, container, false);

        mSuggestionView = mView.findViewById(R.id.suggestion);
        mSuggestionView.setOnClickListener(this);

        mOfflineSearch = mView.findViewById(R.id.offline_search);

        mSubscribeBanner = mView.findViewById(R.id.subscribe_banner);
        mSubscribeBanner.setOnClickListener(this);

        mBlankStateHolder = mView.findViewById(R.id.blank_state_holder);
        mBlankState = mView.findViewById(R.id.blank_state);
        mBlankStateIcon = mView.findViewById(R.id.search_image);
        mBlankStateTitle = mView.findViewById(R.id.blank_state_title);
        mBlankStateSubtitle = mView.findViewById(R.id.blank_state_subtitle);
        mRecentSearchesRecyclerView = mView.findViewById(R.id.recent_searches);

        mRecentSearchesRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mRecentSearchesRecyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        mRecentSearchesRecyclerView.setAdapter(mRecentSearchesAdapter);

        mClearRecentSearches = mView.findViewById(R.id.clear_recent_searches);
        mClearRecentSearches.setOnClickListener(this);

        // Show/hide the subscribe banner
        UserHelper.UpgradeStatus status = UserHelper.getUpgradeStatus(mContext);
        // The banner appears only for the available, trial-active and trial-expired statuses;
        // every other status hides it.
        switch (status.status) {
            case UPGRADE_AVAILABLE:
            case TRIAL_ACTIVE:
            case TRIAL_EXPIRED:
                // The product var overrides the text, and the subclass's default is used when no
                // override exists.
                mSubscribeBanner.setText(AssetHelper.loadProductVar(mContext,
                        getString(R.string.subscribe_banner_text),
                        getSubscribeBannerDefaultText()));
                mSubscribeBanner.setVisibility(View.VISIBLE);
                break;
            default:
                mSubscribeBanner.setVisibility(View.GONE);
                break;
        }

        mIndexSearchResultsRecyclerView = mView.findViewById(R.id.recycler_view);
        mIndexSearchResultsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // The anonymous divider skips the results header row so no separator is drawn under it.
        mIndexSearchResultsRecyclerView.addItemDecoration(new RecyclerViewListDivider(mContext) {
            @Override
            protected boolean isIgnoreViewId(int viewId) {
                return viewId == R.id.results_header;
            }
        });
        // Requires the inherited mAdapter to already be a SearchableListAdapter when the view is
        // created, since the cast and index-bar settings run before it is attached.
        mIndexSearchResultsRecyclerView.setIndexBarVisibility(((SearchableListAdapter)mAdapter).isIndexBarVisible());
        mIndexSearchResultsRecyclerView.setIndexBarHighLateTextVisibility(((SearchableListAdapter)mAdapter).isIndexBarVisible());
        mIndexSearchResultsRecyclerView.setAdapter(mAdapter);
        setUpSearchView();

        // Start the text search immediately.
        setSearchViewQuery(mSearchQuery, false, false);

        return mView;
    }

    void setUpSearchView() {
        // Override me.
    }

    abstract String[] getSupportedDestinations();
    abstract String getSubscribeBannerDefaultText();

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int loaderId = loader.getId();

        // Only the online-search loader is handled here; every other id goes to the superclass
        // unchanged.
        if (loaderId != 400) {
            super.onLoadFinished(loader, data);
            return;
        }

        // Destroy the online search loader and display the results.
        mLoaderManager.destroyLoader(400);
        SearchOnlineLoader.SearchResults results = (SearchOnlineLoader.SearchResults)data;
        addItems(results.listables, false);

        mSuggestion = results.suggestion;
        if (!TextUtils.isEmpty(mSuggestion)) {
            // The suggestion is embedded in an HTML format string and rendered with Html.fromHtml.
            mSuggestionView.setText(Html.fromHtml(getString(R.string.did_you_mean_x, mSuggestion)));
            mSuggestionView.setVisibility(View.VISIBLE);
        } else {
            mSuggestionView.setVisibility(View.GONE);
        }

        // On failure the flag forces offline mode and startLoaders reruns the search locally; the
        // snackbar's action opens a support email and needs mContext to be an Activity.
        if (!results.success) {
            mOnlineSearchUnavailable = true;
            startLoaders();
            Snackbar.make(mView, R.string.online_search_unavailable, Snackbar.LENGTH_LONG)
                .setAction(R.string.contact_us, view -> new Utils.SupportEmailIntentBuilder((Activity) mContext)
                    .setSubject(getString(R.string.online_search_unavailable)).startIntent()).show();
        }
    }

    @Override
    @Nullable
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 400:
                // The loader captures mSearchQuery when it is created, so restartLoader is what
                // makes a new query take effect.
                return new SearchOnlineLoader(mContext, mNavigationItemAsset, mUserAsset, mSearchQuery, getSupportedDestinations());
            case LOADER_CATEGORIES:
                return new CategoriesLoader(mContext, mNavigationItemAsset, mSearchQuery, mDisplayParentCategory, getSupportedDestinations());
            default:
                return super.onCreateLoader(id, args);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.subscribe_banner:
                FragmentFactory.showUpgradeScreen(mContext, mContext.getString(R.string.property_upgrade_screen_source_search_upgrade_banner));
                break;
            case R.id.suggestion:
                // Tapping the suggestion runs it as the new query.
                setSearchViewQuery(mSuggestion, false, true);
                break;
            case R.id.clear_recent_searches:
                // Clears both the stored list and the in-memory copy before rebuilding the blank
                // state, so the two do not disagree.
                UserHelper.clearRecentSearches(mContext);
                mRecentSearches.clear();
                setupBlankState();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The index bar's text size is re-read from resources, which can differ per configuration.
        mIndexSearchResultsRecyclerView.setIndexTextSize(getResources().getInteger(R.integer.index_scroller_text_size));
    }

    /**
     * Inflates the list's own search bar, for hosts without a search box; typing searches the
     * list.
     */
    SearchView inflateSearchBar() {
        // Set search query listener for local queries.
        ViewStub viewStub = mView.findViewById(R.id.search_bar);
        // A ViewStub inflates only once and then leaves the hierarchy, so this method is meant to
        // be called at most once per view.
        SearchView searchView = (SearchView) viewStub.inflate();
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; searching is
                // already driven by every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Debug.v("Changed query: %s", s);
                // Each keystroke replaces the query and restarts the loaders.
                setSearchQuery(s);
                return false;
            }
        });
        return searchView;
    }

    @Override
    public void setSearchQuery(@Nullable String searchQuery) {
        Debug.v("searchQuery: %s", searchQuery);
        mSearchQuery = searchQuery;

        // Every query change, including a null or empty one, goes through startLoaders.
        startLoaders();
    }

    /**
     * Starts an online search.
     *
     * @return True if the online search was started or there is no query, otherwise false.
     */
    boolean startOnlineSearch() {
        // Destroying any earlier online loader first keeps a stale query's results from reaching
        // addItems.
        mLoaderManager.destroyLoader(400);

        // Treated as offline when there is no network or an earlier online search failed, and the
        // offline indicator follows this value.
        boolean isOnline = Utils.isNetworkAvailable(mContext) && !mOnlineSearchUnavailable;

        // Show the offline search indicator
        mOfflineSearch.setVisibility(isOnline ? View.GONE : View.VISIBLE);

        // Show the recent searches if there is no query
        if (TextUtils.isEmpty(mSearchQuery)) {
            setupBlankStateHolder(false);
            return true;
        }

        // Search online if the user is logged in and the network is available.
        if (mUserAsset != null && isOnline) {
            // restartLoader discards any existing loader 400 and builds a new one with the current
            // query.
            mLoaderManager.restartLoader(400, null, this);
            return true;
        }

        // False means the online search did not run, because the user asset is missing or the
        // search is offline.
        return false;
    }

    void addItems(@NonNull ArrayList<Listable> items, boolean cached) {
        // Cached results go first: with mItems [A, B] and cached [C], the list becomes [C, A, B].
        if (cached) {
            // Add to front of list.
            mItems.addAll(0, items);
        } else {
            mItems.addAll(items);
        }

        // Display results if no loaders are running.
        if (mLoaderManager.getLoader(200) == null &&
                mLoaderManager.getLoader(300) == null &&
                mLoaderManager.getLoader(LOADER_CATEGORIES) == null &&
                mLoaderManager.getLoader(400) == null) {
            ((SearchableListAdapter)mAdapter).setItems(mItems, mSearchQuery);

            // Show/hide the blank state view
            setupBlankStateHolder(mItems.size() != 0);
        }
    }

    void setupBlankStateHolder(boolean hasResults) {
        Debug.v();

        if (hasResults) {
            mBlankStateHolder.setVisibility(View.GONE);
        } else {
            mSuggestionView.setVisibility(View.GONE);
            mBlankStateHolder.setVisibility(View.VISIBLE);

            // Recent searches are reloaded from storage on every empty result so the list reflects
            // the latest saves.
            mRecentSearches = UserHelper.getRecentSearches(mContext, true);
            if (TextUtils.isEmpty(mSearchQuery)) {
                // The bookmarks destination never shows recent searches, even when some exist.
                if (mRecentSearches.size() != 0 && !"bookmarks".equals(mNavigationItemAsset.getNavigationDestination())) {
                    showRecentSearches();
                } else {
                    setupBlankState();
                }
            } else {
                setupZeroResultsState();
            }
        }
    }

    /**
     * Shows the blank state view indicating to the user
     * that there are no bookmarks or that they
     * haven't made any text searches yet.
     */
    private void setupBlankState() {
        Debug.v("Set up blank state");
        Drawable vectorDrawable;
        String title;
        String subtitle;

        switch (mNavigationItemAsset.getNavigationDestination()) {
            case "bookmarks":
                vectorDrawable = ContextCompat.getDrawable(mContext, R.drawable.icon_bookmark);
                title = AssetHelper.loadProductVar(mContext,
                        mContext.getString(R.string.empty_bookmarks_title),
                        mContext.getString(R.string.bookmark_blank_state_title));
                subtitle = AssetHelper.loadProductVar(mContext,
                        mContext.getString(R.string.empty_bookmarks_description),
                        mContext.getString(R.string.bookmark_blank_state_subtitle));
                break;
            default:
                vectorDrawable = ContextCompat.getDrawable(mContext, R.drawable.icon_search);
                title = AssetHelper.loadProductVar(mContext,
                        mContext.getString(R.string.empty_search_title),
                        mContext.getString(R.string.search_x, App.getInstance(mContext).getProductName()));
                // For the destination "interal_search_reference_topics" the subtitle default is
                // null, so without a product var the subtitle is cleared.
                subtitle = AssetHelper.loadProductVar(mContext,
                        mContext.getString(R.string.empty_search_description),
                        "interal_search_reference_topics".equals(mNavigationItemAsset.getNavigationDestination()) ? null : mContext.getString(R.string.search_generic_trade_category));
                break;
        }

        mBlankStateIcon.setImageDrawable(vectorDrawable);
        mBlankStateTitle.setText(title);
        mBlankStateSubtitle.setText(subtitle);

        mBlankState.setVisibility(View.VISIBLE);
    }

    /**
     * Displays a blank state view indicating to the user
     * that their text search generated no results.
     */
    private void setupZeroResultsState() {
        Debug.v("Set up zero results state");
        CharSequence title = AssetHelper.loadProductVar(mContext,
                mContext.getString(R.string.no_results_title),
                mContext.getString(R.string.no_results_found));
        CharSequence subtitle = AssetHelper.loadProductVar(mContext,
                mContext.getString(R.string.no_results_description),
                mContext.getString(R.string.modify_your_search));

        // The zero-results state clears the icon that the blank state may have set.
        mBlankStateIcon.setImageDrawable(null);
        mBlankStateTitle.setText(title);
        mBlankStateSubtitle.setText(subtitle);

        mBlankState.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a list of previous search queries
     * which can be initiated by the user.
     */
    private void showRecentSearches() {
        Debug.v("Show recent searches");
        mRecentSearchesAdapter.setRecentSearches(mRecentSearches);
        // Hides only the blank-state message inside the holder, leaving the recent-searches list
        // visible.
        mBlankState.setVisibility(View.GONE);
    }

}
