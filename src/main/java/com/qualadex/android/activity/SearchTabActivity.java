/*
 * Runs a search across the app's navigation items and shows the results as pager tabs. onCreate
 * gathers the items whose destination is a term, flashcard, topic or mnemonic section and rewrites
 * each to its category destination. A non-empty submit stores the query and restarts the search
 * loader, which builds a SearchLoader from those items and that query. When the loader delivers a
 * list, the list fills the adapter and the tab strip slides in. Clearing the text empties the
 * adapter, shows the prompt again and slides the tabs out.
 */
package com.qualadex.android.activity;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.adapter.SearchPagerAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.loader.SearchLoader;
import com.qualadex.android.model.App;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SearchTabActivity extends BasePagerActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks {
    private SearchView mSearchView;
    private TextView mSearchForContent;
    private String mSearchQuery;
    /**
     * Navigation items the search covers, each with its destination already rewritten to a
     * category name in onCreate.
     */
    private HashSet<NavigationItemAsset> mSupportedAssets = new HashSet<>();

    /**
     * Loader id shared by restartLoader, onCreateLoader and onLoadFinished; onCreateLoader returns
     * null for any other id.
     */
    private static final int LOADER_SEARCH = 220;

    /**
     * Toggles the visibility of tab layout by animating its height and top margin
     * until they reach their target values.
     */
    private void toggleTabVisibility(boolean visibility) {
        // Height and top margin are written straight into these layout params on every animation
        // frame, so the cast requires the tab layout to hold LinearLayout params.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTabLayout.getLayoutParams();
        final int originalWidth = mTabLayout.getWidth();
        // Measuring at the current width with an unspecified height gives the strip's natural
        // height even while its laid-out height is 0, so it is the target when showing and the
        // start when hiding.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(originalWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mTabLayout.measure(widthMeasureSpec, heightMeasureSpec);
        int originalHeight = mTabLayout.getMeasuredHeight();
        int topMarginSizeInPixels = getResources().getDimensionPixelSize(R.dimen.margin_18);

        ValueAnimator heightAnimator;
        ValueAnimator topMarginAnimator;

        // A request for the state the strip is already in returns without animating. For example,
        // with a natural height of 48 px, showing animates the height from 0 to 48 while the top
        // margin shrinks from the margin_18 size to 0, and hiding runs both the other way.
        if (visibility) {
            if (mTabLayout.getHeight() > 0) {
                return;
            }
            heightAnimator = ValueAnimator.ofInt(0, originalHeight);
            topMarginAnimator = ValueAnimator.ofInt(topMarginSizeInPixels, 0);
        } else {
            if (mTabLayout.getHeight() == 0) {
                return;
            }
            heightAnimator = ValueAnimator.ofInt(originalHeight, 0);
            topMarginAnimator = ValueAnimator.ofInt(0, topMarginSizeInPixels);
        }

        heightAnimator.addUpdateListener(valueAnimator -> {
            layoutParams.height = (int) valueAnimator.getAnimatedValue();
            mTabLayout.requestLayout();
        });

        topMarginAnimator.addUpdateListener(valueAnimator -> {
            layoutParams.topMargin = (int) valueAnimator.getAnimatedValue();
            mTabLayout.requestLayout();
        });

        // Both animators share one duration and decelerate curve, so height and margin reach their
        // end values together.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(heightAnimator, topMarginAnimator);
        animatorSet.setDuration(getResources().getInteger(R.integer.animation_duration));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    // Inherited methods.
    /** {@inheritDoc} */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchView = findViewById(R.id.search);
        mSearchView.setQueryHint(getString(R.string.search_x, App.getInstance(this).getProductName()));
        mSearchView.setOnQueryTextListener(this);
        mSearchView.requestFocus();
        mSearchForContent = findViewById(R.id.search_for_content);

        // Items whose destination is none of the listed aliases are left out, so they are never
        // searched.
        for (NavigationItemAsset assetItem : AssetHelper.loadNavigationItems(mContext.getContentResolver())) {
            switch (assetItem.getNavigationDestination()) {
                case "term_categories":
                case "terminology":
                case "term":
                    // Each alias is rewritten on the item itself, so the SearchLoader sees only
                    // the four category destinations.
                    assetItem.setNavigationDestination("term_categories");
                    mSupportedAssets.add(assetItem);
                    break;
                case "flashcard_categories":
                case "flashcards":
                    assetItem.setNavigationDestination("flashcard_categories");
                    mSupportedAssets.add(assetItem);
                    break;
                case "topic_categories":
                case "topics":
                    assetItem.setNavigationDestination("topic_categories");
                    mSupportedAssets.add(assetItem);
                    break;
                case "mnemonic_categories":
                case "mnemonics":
                    assetItem.setNavigationDestination("mnemonic_categories");
                    mSupportedAssets.add(assetItem);
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
        Debug.v("supportedAssets: %d", mSupportedAssets.size());
        Analytics.getInstance().trackEvent(R.string.event_opened_search_screen);
    }

    /** {@inheritDoc} */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Debug.v("Loader id: %d", id);
        // Only LOADER_SEARCH is built here, and it reads mSearchQuery at creation, which is why
        // onQueryTextSubmit sets the field before restarting the loader.
        if (id == LOADER_SEARCH) {
            return new SearchLoader(mContext, mSupportedAssets, mSearchQuery);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Debug.v("Loader id: %d", loader.getId());
        if (loader.getId() == LOADER_SEARCH) {
            // Destroying the loader once its result arrives leaves the loader manager holding no
            // finished search; the next submit builds a fresh one through restartLoader.
            mLoaderManager.destroyLoader(LOADER_SEARCH);
            // Data that isn't an ArrayList leaves the adapter, tabs and pager as they were.
            if (data instanceof ArrayList) {
                mAdapter.setAssets((ArrayList) data);
                setTabIcons();
                // Jumping to page 0 makes each new result set open on its first tab.
                mPager.setCurrentItem(0);
                toggleTabVisibility(true);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onLoaderReset(Loader loader) {
        Debug.v("Loader reset: %d", loader.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Debug.v(newText);
        // Only an emptied field resets the screen; other text changes do nothing until a submit.
        if (TextUtils.isEmpty(newText)) {
            mAdapter.setAssets(new ArrayList<>());
            mSearchForContent.setVisibility(View.VISIBLE);
            toggleTabVisibility(false);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Debug.v(query);
        // Submitting empty text changes nothing but still returns true.
        if (!TextUtils.isEmpty(query)) {
            mSearchQuery = query;
            mSearchForContent.setVisibility(View.GONE);
            mSearchView.clearFocus();
            mLoaderManager.restartLoader(LOADER_SEARCH, null, this);
            HashMap<String, String> payload = new HashMap<>();
            payload.put(getString(R.string.property_query), query);
            Analytics.getInstance().trackEvent(R.string.event_completed_search, payload);
        }
        // Returning true tells SearchView the submit is handled, so it takes no default search
        // action.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        setToolbarTitle(getString(R.string.search));
    }

    /** {@inheritDoc} */
    @Override
    public BasePagerAdapter setupAdapter() {
        // Results reach this adapter only through setAssets, called from onLoadFinished and
        // onQueryTextChange.
        return new SearchPagerAdapter(mContext, mFragmentManager, mNavigationItemAsset);
    }

    /** {@inheritDoc} */
    @Override
    public int getContentView() {
        return R.layout.activity_search;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @ColorRes
    protected int getTabColorResourceId() {
        return R.color.text_tertiary;
    }
}
