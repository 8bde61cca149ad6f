/*
 * Opens a pager over a given list of assets. start and getIntent pack the navigation item, the
 * assets and optional progress meter data into one bundle under key_intent_extra. BaseActivity
 * reads the first two, and onCreate here reads the third, whose index becomes the first page
 * shown. The adapter builds one page per position and tells each page whether it has neighbours.
 * The pages call modelPrevious and modelNext, which move the pager or, past the last page, finish
 * the activity.
 */
package com.qualadex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.PagerNavigationCallbacks;
import com.qualadex.android.R;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.fragment.CategoryFragment;
import com.qualadex.android.fragment.FlashcardFragment;
import com.qualadex.android.fragment.MnemonicsFragment;
import com.qualadex.android.fragment.StrategyFragment;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.fragment.WebPageFragment;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.StrategyAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.WebPageAsset;

import java.util.ArrayList;

/**
 * Pages through a list of assets, one page per asset by its kind (flashcard or term, mnemonic,
 * topic, web page, exam or study strategy, category), starting at the progress meter's index.
 * Previous and next come from the pages; next on the last page closes the pager.
 */
public class AssetPagerActivity extends BasePagerActivity implements PagerNavigationCallbacks {

    /**
     * Shared by getIntent and onCreate, so the two must keep the same key.
     */
    private static final String KEY_PROGRESS_METER_DATA = "key_progress_meter_data";

    /**
     * Null when the caller passes none or the intent has no extras bundle; then no start page is
     * set here.
     */
    private ProgressMeterData mProgressMeterData;

    public static void start(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset,
                             @NonNull ArrayList<? extends BaseAsset> assets, @Nullable ProgressMeterData progressMeterData) {
        Debug.v("navigationItem: %s, assets: %d", navigationItemAsset, assets.size());
        activity.startActivity(getIntent(activity, navigationItemAsset, assets, progressMeterData));
    }

    static Intent getIntent(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset,
                            @NonNull ArrayList<? extends BaseAsset> assets, @Nullable ProgressMeterData progressMeterData) {
        Bundle extras = new Bundle();
        // These two keys are the ones BaseActivity.onCreate reads into mNavigationItemAsset and
        // mAssets.
        extras.putParcelable("key_navigation_item_asset", navigationItemAsset);
        extras.putParcelableArrayList("key_assets", new ArrayList<Parcelable>(assets));
        extras.putParcelable(KEY_PROGRESS_METER_DATA, progressMeterData);
        Intent intent = new Intent(context, AssetPagerActivity.class);
        intent.putExtra("key_intent_extra", extras);
        return intent;
    }

    @Override
    public int getContentView() {
        return R.layout.activity_asset_pager;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // mNavigationItemAsset is read from the intent in BaseActivity.onCreate, so it is only set
        // after this call.
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getBundleExtra("key_intent_extra");
        if (extras != null) {
            mProgressMeterData = extras.getParcelable(KEY_PROGRESS_METER_DATA);
        }
        if (mNavigationItemAsset != null) {
            setToolbarTitle(mNavigationItemAsset.getName());
        }
        // This runs only on first creation, so after a restore the pager keeps the page the user
        // was on. The jump is not animated, and mCurrentIndex is read back from the pager so it
        // matches the page shown; for example, index 3 gives page 3.
        if (savedInstanceState == null && mProgressMeterData != null) {
            mPager.setCurrentItem(mProgressMeterData.getIndex(), false);
            mCurrentIndex = mPager.getCurrentItem();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The mnemonic pages answer its "Talk to an expert".
        if (mNavigationItemAsset != null && "internal_mnemonic_viewpager".equals(mNavigationItemAsset.getNavigationDestination())) {
            getMenuInflater().inflate(R.menu.menu_mnemonic, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public BasePagerAdapter setupAdapter() {
        // Built with the activity's fragment manager; its pages come from getItem below.
        return new AssetPagerAdapter(this, mFragmentManager);
    }

    @Override
    protected int getTabColorResourceId() {
        return R.color.colorPrimary;
    }

    @Override
    public void modelPrevious() {
        Debug.v("currentIndex: %d", mCurrentIndex);
        // On the first page there is nothing before it, so the call does nothing.
        if (mCurrentIndex > 0) {
            mPager.setCurrentItem(mCurrentIndex - 1);
        }
    }

    @Override
    public void modelNext() {
        Debug.v("currentIndex: %d", mCurrentIndex);
        // With 5 pages, index 2 moves to 3, while index 4 (the last) closes the screen instead of
        // staying put.
        if (mCurrentIndex < mAdapter.getCount() - 1) {
            mPager.setCurrentItem(mCurrentIndex + 1);
        } else {
            finish();
        }
    }

    /**
     * A page per asset, chosen by the asset's kind.
     */
    private class AssetPagerAdapter extends BasePagerAdapter<Asset> {

        AssetPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // hasPrevious and hasNext tell a page whether to offer each direction: with 3 assets,
            // position 0 gets false and true, and position 2 gets true and false.
            Asset asset = mAssets.get(position);
            boolean hasPrevious = position > 0;
            boolean hasNext = position < mAssets.size() - 1;
            Debug.v("position: %d, asset: %s", position, asset);
            // The first matching kind wins, so this order decides for an asset that passes more
            // than one check; every page also gets the navigation item and its position.
            if (asset instanceof MnemonicAsset) {
                return MnemonicsFragment.newInstance(mNavigationItemAsset, (MnemonicAsset) asset, position, hasPrevious, hasNext);
            } else if (asset instanceof FlashcardAsset) {
                return FlashcardFragment.newInstance(mNavigationItemAsset, (FlashcardAsset) asset, position, hasPrevious, hasNext);
            } else if (asset instanceof TopicAsset) {
                return TopicFragment.newInstance(mNavigationItemAsset, (TopicAsset) asset, position, hasPrevious, hasNext);
            } else if (asset instanceof WebPageAsset) {
                return WebPageFragment.newInstance(mNavigationItemAsset, (WebPageAsset) asset, position, hasPrevious, hasNext);
            } else if (asset instanceof StrategyAsset) {
                return StrategyFragment.newInstance(mNavigationItemAsset, (StrategyAsset) asset, position, hasPrevious, hasNext);
            } else if (asset instanceof CategoryAsset) {
                return CategoryFragment.newInstance(mNavigationItemAsset, (CategoryAsset) asset, position, hasPrevious, hasNext);
            }
            // Any other kind of asset in the list fails here when its page is built.
            throw new IllegalArgumentException("No page for " + asset);
        }
    }
}
