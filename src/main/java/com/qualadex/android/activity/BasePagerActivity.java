package com.qualadex.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.CarnivalHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.CustomViewPager;

import java.util.List;

/**
 * Base of the screens built on a pager (id pager) with an optional tab bar (id tab_layout). Each
 * tab shows the icon drawable "nav_icon_<icon id>" and the name of its page's navigation item,
 * coloured by selection. The layout's ViewStub toolbar_collapsible_content marks a collapsible
 * toolbar. Subclasses hear of message status changes through carnivalMessagesStatusUpdated.
 */
public abstract class BasePagerActivity extends BaseActivity {

    protected TabLayout mTabLayout;
    protected CustomViewPager mPager;
    protected BasePagerAdapter mAdapter;
    protected int mCurrentIndex;
    protected boolean mShowTabbedbarTitles = true;
    protected boolean mHasCollapsibleToolbar;
    protected View mCollapsibleToolbarContentView;
    protected FragmentManager mFragmentManager;
    protected LoaderManager mLoaderManager;

    private final BroadcastReceiver mMessagesStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            carnivalMessagesStatusUpdated();
        }
    };

    public abstract BasePagerAdapter setupAdapter();

    @ColorRes
    protected abstract int getTabColorResourceId();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        mFragmentManager = getSupportFragmentManager();
        mLoaderManager = LoaderManager.getInstance(this);
        mTabLayout = findViewById(R.id.tab_layout);
        mPager = findViewById(R.id.pager);
        mAdapter = setupAdapter();
        mAdapter.setAssets(mAssets);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Debug.v("position: %d", position);
                mCurrentIndex = position;
                setTabIcons();
            }
        });
        setupTabLayout();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessagesStatusReceiver,
                new IntentFilter(CarnivalHelper.BROADCAST_MESSAGES_STATUS_UPDATED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessagesStatusReceiver);
        super.onDestroy();
    }

    @Override
    protected void setupToolbar() {
        mHasCollapsibleToolbar = findViewById(R.id.toolbar_collapsible_content) != null;
        super.setupToolbar();
    }

    /**
     * Links the tabs to the pager: a tab per page, selecting a tab shows its page.
     */
    protected void setupTabLayout() {
        Debug.v();
        if (mTabLayout != null) {
            mTabLayout.setupWithViewPager(mPager);
            setTabIcons();
        }
    }

    /**
     * Gives every tab its icon and title and selects the tab of the current page.
     */
    protected void setTabIcons() {
        Debug.v("currentIndex: %d", mCurrentIndex);
        if (mTabLayout == null) {
            return;
        }
        List assets = mAdapter.getAssets();
        int tabCount = Math.min(mTabLayout.getTabCount(), assets.size());
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab.getCustomView() == null) {
                tab.setCustomView(R.layout.tab_view);
            }
            NavigationItemAsset navigationItemAsset = (NavigationItemAsset) assets.get(i);
            View tabView = tab.getCustomView();
            ImageView icon = tabView.findViewById(R.id.tab_icon);
            int iconResId = getResources().getIdentifier("nav_icon_" + navigationItemAsset.getNavigationIconId(),
                    "drawable", getPackageName());
            icon.setImageResource(iconResId);
            icon.setVisibility(iconResId != 0 ? View.VISIBLE : View.GONE);
            TextView title = tabView.findViewById(R.id.tab_title);
            title.setText(navigationItemAsset.getName());
            title.setVisibility(mShowTabbedbarTitles ? View.VISIBLE : View.GONE);
            tab.setContentDescription(navigationItemAsset.getName());
            updateTabView(tab, i == mCurrentIndex);
        }
        // The tab bar follows the pager, e.g. after back returns to the first page or after a tab
        // that opened another screen.
        TabLayout.Tab currentTab = mTabLayout.getTabAt(mCurrentIndex);
        if (currentTab != null && !currentTab.isSelected()) {
            currentTab.select();
        }
    }

    /**
     * Colours a tab's icon and title: the primary colour when selected, getTabColorResourceId
     * otherwise.
     */
    protected void updateTabView(@NonNull TabLayout.Tab tab, boolean selected) {
        View tabView = tab.getCustomView();
        if (tabView == null) {
            return;
        }
        int color = ContextCompat.getColor(mContext, selected ? R.color.colorPrimary : getTabColorResourceId());
        ((ImageView) tabView.findViewById(R.id.tab_icon)).setColorFilter(color);
        ((TextView) tabView.findViewById(R.id.tab_title)).setTextColor(color);
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Called when messages were read, deleted or received.
     */
    protected void carnivalMessagesStatusUpdated() {
        Debug.v();
    }
}
