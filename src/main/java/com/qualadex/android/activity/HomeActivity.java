/*
 * Runs the home screen as a pager of tabs that cannot be swiped, built from the "tabbed_nav"
 * navigation group. onCreate loads that group and, only on a fresh start, handles splash loader
 * results, a one-time permission prompt and any deeplinked navigation item. Each onResume calls
 * setupTabLayout, which filters the group's items by hidden ids, ownership and upgrade status, and
 * rebuilds the adapter and tabs only when an adapter exists and the filtered list differs from its
 * assets. A selected tab either pages the pager or, for destinations not supported inside a tab,
 * is handed to FragmentFactory. Carnival unread status toggles a badge on the messages tab, and a
 * collapsible toolbar, when present, fades and shrinks its content as the app bar scrolls.
 */
package com.qualadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CarnivalHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.PermissionHelper;
import com.qualadex.android.R;
import com.qualadex.android.SplashLoaderResults;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.adapter.HomeAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.fragment.TabbedFragment;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class HomeActivity extends BasePagerActivity {

    /**
     * Key of the SplashLoaderResults parcelable, which checkLoaderResults reads from the
     * "key_intent_extra" bundle of the launching intent.
     */
    public static final String ARGS_LOADER_RESULTS = "args_loader_results";

    /**
     * Loaded once per creation; while it is null, setupTabLayout returns without building any
     * tabs.
     */
    private NavigationGroupAsset mNavigationGroupAsset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // Titles are shown unless the product var is true; the default of false therefore keeps
        // them visible.
        mShowTabbedbarTitles = !AssetHelper.loadProductVar(mContext, mContext.getString(R.string.hide_tabbedbar_titles), false);
        // Starts hidden; setupTabLayout makes it visible only when more than one navigation item
        // survives filtering.
        mTabLayout.setVisibility(View.GONE);
        // With a collapsible toolbar the pager gets the scrolling view behaviour, so its scrolling
        // drives the app bar's collapse.
        if (mHasCollapsibleToolbar) {
            ((CoordinatorLayout.LayoutParams) mPager.getLayoutParams()).setBehavior(new AppBarLayout.ScrollingViewBehavior());
        }
        // Disable swiping between tabs
        mPager.setPagingEnabled(false);
        mPager.setOffscreenPageLimit(0);

        // Loaded outside the savedInstanceState check because setupTabLayout needs it after every
        // creation, including one caused by rotation.
        mNavigationGroupAsset = AssetHelper.loadNavigationGroupByName(mContext.getContentResolver(), "tabbed_nav");
        // On a recreated activity these three checks are skipped, so dialogs, the permission
        // prompt and the deeplink are not repeated.
        if (savedInstanceState == null) {
            // Don't react to orientation changes
            checkLoaderResults();
            checkPermissions();
            checkForDeeplinks();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Debug.v();
        invalidateOptionsMenu();
        // Runs on every resume, so the tabs reflect ownership and hidden-item data as it stands at
        // that moment.
        setupTabLayout();
        checkForUnreadCarnivalMessages();
        // Perform analytics sync
        Analytics.getInstance().syncAnalyticsData();
        Analytics.getInstance().tagScreen(this, getString(R.string.screen_tag_home_screen));
    }

    @Override
    protected void carnivalMessagesStatusUpdated() {
        // Unread status can change while the screen is visible, so the badge is refreshed here as
        // well as on resume.
        super.carnivalMessagesStatusUpdated();
        Debug.v();
        checkForUnreadCarnivalMessages();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in three stages: the current tab's fragment may consume it, then a
        // non-first tab returns to tab 0, and only on tab 0 does the default behaviour run.
        Debug.v("currentIndex: %d", mCurrentIndex);
        // Check if currently viewed tab wants to intercept the back button event
        if (mAdapter.getCount() > mCurrentIndex) {
            Fragment fragment = mAdapter.getItem(mCurrentIndex);
            // Fragments that are not TabbedFragment instances, or null, count as unable to go
            // back.
            boolean canGoBack = fragment != null &&
                    fragment instanceof TabbedFragment && ((TabbedFragment) fragment).navigateBack();
            Debug.v("canGoBack: %b", canGoBack);
            if (canGoBack) {
                return;
            }
        }
        if (mCurrentIndex > 0) {
            Debug.v("setCurrentItem(0)");
            mPager.setCurrentItem(0); // Go to first tab if not on first tab
            // Refreshes the tab icons after the pager jumps to the first tab.
            setTabIcons();
        } else {
            Debug.v("super.onBackPressed()");
            super.onBackPressed();
        }
    }

    @Override
    protected void setupTabLayout() {
        Debug.v();
        if (mTabLayout == null || mNavigationGroupAsset == null) {
            return;
        }
        // Load navigation items to be excluded
        List<Integer> hiddenNavigationItemIds = ApptimizeHelper.getHiddenNavigationItemsIds(mContext);
        // Load visible navigation items matching the target group
        ArrayList<NavigationItemAsset> navigationItemAssets;
        navigationItemAssets = AssetHelper.loadNavigationItemsByGroupId(mContext.getContentResolver(), mNavigationGroupAsset.getId(), hiddenNavigationItemIds);
        // Load navigation items the user currently has access to
        HashSet<Integer> purchaseOrderNavigationItemsOwned = AssetHelper.loadPurchaseOrderNavigationItemsOwned(mContext.getContentResolver());
        Debug.v("list: %s", purchaseOrderNavigationItemsOwned);
        // Filter out nav items to display
        ArrayList list = new ArrayList<>();
        List<PurchaseOrderAsset> purchaseOrders = AssetHelper.loadPurchaseOrdersOwned(getContentResolver(), null, null,
                false, true, false, true, false);
        for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
            Debug.v("navItem: %s", navigationItemAsset.getName());
            // The "home" item is redirected to "home_reference" when the reference home screen is
            // enabled; the change is made on the item just loaded.
            if ("home".equals(navigationItemAsset.getNavigationDestination())) {
                if (ApptimizeHelper.showReferenceHomeScreen(mContext)) {
                    Debug.v("Swapping home nav item");
                    navigationItemAsset.setNavigationDestination("home_reference");
                }
            }
            // Items whose id is not in the owned set are dropped outright.
            if (purchaseOrderNavigationItemsOwned.contains(navigationItemAsset.getId())) {
                // An upgrade item stays only if every purchase order with a non-trial receipt
                // lists its id. Example: item 5, order A trial with ids [5], order B paid with ids
                // [3]; B lacks 5, so the item is hidden, while with A alone it is kept. Orders
                // without a receipt are ignored, and an empty order list keeps the item.
                if (NavigationDestination.isUpgradeDestination(navigationItemAsset.getNavigationDestination())) {
                    boolean owned = true;
                    for (PurchaseOrderAsset purchaseOrderAsset : purchaseOrders) {
                        if (purchaseOrderAsset.getPurchaseReceipt() != null &&
                                !purchaseOrderAsset.getPurchaseReceipt().isTrialMode() &&
                                !ArrayUtils.contains(purchaseOrderAsset.getNavigationItemIds(), navigationItemAsset.getId())) {
                            owned = false;
                            break;
                        }
                    }
                    if (owned) {
                        list.add(navigationItemAsset);
                    }
                } else {
                    list.add(navigationItemAsset);
                }
            }
        }
        // Update assets field
        mAssets = list;
        // Only reset tabs if data set changed
        if (mAdapter != null) {
            // A list equals comparison, so it depends on element order and on each asset's equals.
            boolean same = mAdapter.getAssets().equals(mAssets);
            Debug.v("same: %b", same);
            if (!same) {
                // A changed item set invalidates the old position, so selection returns to the
                // first tab and a new adapter replaces the old one.
                mCurrentIndex = 0;
                mAdapter = setupAdapter();
                mAdapter.setAssets(mAssets);
                mPager.setAdapter(mAdapter);
                // Listeners are cleared before one is added below, so repeated rebuilds do not
                // stack listeners.
                mTabLayout.clearOnTabSelectedListeners();
                mTabLayout.removeAllTabs();
                for (Asset asset : mAssets) {
                    Debug.v("Adding tab: %s", asset);
                    TabLayout.Tab tab = mTabLayout.newTab();
                    // The asset is stored as the tag; the listener and updateToolbarMessages read
                    // it back as a NavigationItemAsset.
                    tab.setTag(asset);
                    mTabLayout.addTab(tab);
                }
                mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        Debug.v(tab.getTag());
                        if (tab.getTag() != null) {
                            // Works on a new instance, so the setters below act on it rather than
                            // on the object stored in the tag.
                            NavigationItemAsset navigationItem = new NavigationItemAsset((NavigationItemAsset) tab.getTag());
                            if (NavigationDestination.isNavigationItemSupportedInsideTab(navigationItem.getNavigationDestination())) {
                                // The page index comes from indexOf, so it depends on
                                // NavigationItemAsset equality matching this new instance against
                                // the entry in mAssets.
                                mPager.setCurrentItem(mAssets.indexOf(navigationItem));
                            } else {
                                String navigationDestination = navigationItem.getNavigationDestination();
                                switch (navigationDestination) {
                                    // Upgrade destinations get the tab-bar source and an analytics
                                    // event, search is rerouted to "internal_search_tabs", and all
                                    // others are opened unchanged.
                                    case "upgrade":
                                    case "upgrade_subscription":
                                        navigationItem.setExtraSource(mContext.getString(R.string.property_upgrade_screen_source_tab_bar));
                                        Analytics.getInstance().trackEvent(R.string.event_tapped_on_upgrade);
                                        break;
                                    case "search":
                                        navigationItem.setNavigationDestination("internal_search_tabs");
                                        break;
                                    default:
                                        break;
                                }
                                FragmentFactory.setFragment((Activity) mContext, navigationItem);
                            }
                            // Marks the tab selected even when the destination opened outside the
                            // pager.
                            updateTabView(tab, true);
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        Debug.v();
                        updateTabView(tab, false);
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        Debug.v();
                    }
                });
            }
            // Runs whenever an adapter exists, whether or not the tabs were rebuilt.
            setTabIcons();
        }
        // Check if tabs should be displayed
        boolean showTabs = mAssets.size() > 1;
        // Update pager padding
        int actionBarHeight = mHasCollapsibleToolbar ? 0 : getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        int tabbedBarHeight = showTabs ? getResources().getDimensionPixelSize(R.dimen.tab_home_height) : 0;
        mPager.setPadding(0, actionBarHeight, 0, tabbedBarHeight);
        // Show or hide tabbedbar
        mTabLayout.setVisibility(showTabs ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // The home screen shows no up arrow.
        showHomeAsUp(false);
        if (mAppBarLayout != null && mHasCollapsibleToolbar) {
            mCollapsibleToolbarContentView = ((ViewStub) findViewById(
                    R.id.toolbar_collapsible_content)).inflate();
            // Setup partner logo
            setupToolbarLogo(mCollapsibleToolbarContentView.findViewById(
                    R.id.partner_logo), "partner_logo");
            // Setup content logo
            setupToolbarLogo(mCollapsibleToolbarContentView.findViewById(
                    R.id.content_logo), "content_logo");
            // Setup content title
            TextView titleTextView = mCollapsibleToolbarContentView.findViewById(R.id.content_title);
            // A null content_title product var hides the title view instead of showing empty text.
            String title = AssetHelper.loadProductVar(this, getString(R.string.content_title), null);
            if (title != null) {
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(title);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
            // Customize the toolbar scroll flags
            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams)
                    collapsingToolbarLayout.getLayoutParams();
            // The layout scrolls away only down to its collapsed height and snaps to fully
            // expanded or collapsed when a scroll stops partway.
            layoutParams.setScrollFlags(
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            collapsingToolbarLayout.setLayoutParams(layoutParams);
            // Add scroll listener for animations
            mAppBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
                int totalScrollRange = appBarLayout.getTotalScrollRange();
                // The fraction collapsed, guarded against a zero range. Example: range 200, offset
                // -100 gives 0.5, so alpha 0.5 and scale 0.75; fully collapsed gives alpha 0 and
                // scale 0.5.
                float percentage = (totalScrollRange != 0) ? Math.abs(verticalOffset) / (float) totalScrollRange : 0;
                float alpha = 1 - percentage;
                float scale = 1 - percentage / 2;
                // Scale and fade the content
                mCollapsibleToolbarContentView.setAlpha(alpha);
                // Pivoting at the bottom-left corner keeps that corner fixed while the content
                // shrinks.
                mCollapsibleToolbarContentView.setPivotX(0);
                mCollapsibleToolbarContentView.setPivotY(mCollapsibleToolbarContentView.getHeight());
                mCollapsibleToolbarContentView.setScaleX(scale);
                mCollapsibleToolbarContentView.setScaleY(scale);
            });
        }
    }

    private void setupToolbarLogo(@NonNull ImageView toolbarLogo, @NonNull String key) {
        Debug.v();
        // A result of 0 means no drawable matches the key, and the logo view is hidden.
        int drawableResId = Utils.getResourceDrawableFromString(mContext, key);
        if (drawableResId != 0) {
            toolbarLogo.setVisibility(View.VISIBLE);
            toolbarLogo.setImageResource(drawableResId);
        } else {
            toolbarLogo.setVisibility(View.GONE);
        }
    }

    @Override
    public BasePagerAdapter setupAdapter() {
        Debug.v();
        // The adapter also receives mNavigationItemAsset, the item the activity was started with.
        return new HomeAdapter(mContext, mFragmentManager, mNavigationItemAsset);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_home;
    }

    @Override
    protected int getTabColorResourceId() {
        return R.color.text_tertiary;
    }

    private void checkForUnreadCarnivalMessages() {
        Debug.v();
        // The callback ignores the message list and uses only the unread flag.
        CarnivalHelper.loadSupportedMessages(mContext, false,
                (messages, hasUnreadMessages) -> updateToolbarMessages(hasUnreadMessages));
    }

    /**
     * Scans every tab for one whose tagged item has the "messages" destination, ignoring case, and
     * toggles the badge in its custom view; tabs without a tag or custom view are skipped.
     */
    private void updateToolbarMessages(boolean hasUnreadMessages) {
        Debug.v();
        if (mTabLayout != null) {
            int tabCount = mTabLayout.getTabCount();
            for (int i = 0; i < tabCount; i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                if (tab != null) {
                    NavigationItemAsset navigationItemAsset = (NavigationItemAsset) tab.getTag();
                    if (navigationItemAsset != null) {
                        // Check if this is a messages navigation item
                        if ("messages".equalsIgnoreCase(navigationItemAsset.getNavigationDestination())) {
                            Debug.v("Messages tab found");
                            View tabView = tab.getCustomView();
                            if (tabView != null) {
                                final View badge = tabView.findViewById(R.id.badge);
                                badge.setVisibility(hasUnreadMessages ? View.VISIBLE : View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkPermissions() {
        Debug.v();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is stored before the prompt is shown, so the prompt runs only while the
        // preference is unset, whatever the user answers.
        boolean hasCheckedPermissions = sharedPrefs.getBoolean("prefs_checked_permissions", false);
        Debug.v("mHasCheckedForPermission: %b", hasCheckedPermissions);
        if (!hasCheckedPermissions) {
            sharedPrefs.edit().putBoolean("prefs_checked_permissions", true).apply();
            PermissionHelper.checkRuntimePermissions(this);
        }
    }

    private void checkLoaderResults() {
        Debug.v();
        Intent intent = getIntent();
        // The loader results arrive inside a nested bundle, not as a direct intent extra.
        Bundle extras = intent.getBundleExtra("key_intent_extra");
        if (extras != null) {
            SplashLoaderResults loaderResults = extras.getParcelable(ARGS_LOADER_RESULTS);
            Debug.v("loaderResults: %s", loaderResults);
            if (loaderResults != null) {
                // The three checks are independent, so one launch can show the offline dialog, a
                // message and the upgrade screen together.
                if (loaderResults.requiresOnlineConnection) {
                    // No internet message
                    CustomDialogFragment customDialogFragment = new CustomDialogFragment.Builder(mContext)
                            .setIcon(R.drawable.ic_alert)
                            .setTitle(R.string.internet_access_needed_title)
                            .setSubTitle(R.string.internet_access_needed_subtitle)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    customDialogFragment.show(getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
                }
                if (!TextUtils.isEmpty(loaderResults.message)) {
                    Debug.v("message: %s", loaderResults.message);
                    showMessage(loaderResults.message);
                }
                if (loaderResults.showUpgrade) {
                    openPreferredPurchaseOrderScreen();
                }
            }
        }
    }

    private void checkForDeeplinks() {
        Debug.v("Deeplink: %s", mNavigationItemAsset);
        // Check if corresponding nav item is already on screen
        String navigationDestination = mNavigationItemAsset.getNavigationDestination();
        // Destinations that are the home screen itself, landing or login need no action; any other
        // destination is opened as a deeplink on top of home.
        switch (navigationDestination) {
            case "internal_landing":
            case "home":
            case "home_reference":
            case "login":
                // Already on the home screen
                Debug.v("Already on home screen.");
                break;
            default:
                // Attempt to load deeplinked navigation item
                FragmentFactory.startDeeplinkNavigationItem(this, mNavigationItemAsset);
                break;
        }
    }

    private void openPreferredPurchaseOrderScreen() {
        // Get preferred purchase order
        BaseAsset preferredPurchaseOrderAsset = SubscriptionHelper.getPreferredPurchaseOrderAsset(mContext);
        // With no preferred order nothing opens and the popup is not recorded as viewed.
        if (preferredPurchaseOrderAsset != null) {
            // Build nav item to open upgrade screen for preferred purchase order
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setNavigationDestination("purchase_order");
            navigationItemAsset.setResourceId(preferredPurchaseOrderAsset.getId());
            navigationItemAsset.setExtraSource(mContext.getString(R.string.property_upgrade_screen_source_app_launch));
            FragmentFactory.setFragment(this, navigationItemAsset);
            UserHelper.setViewedUpgradeScreenPopup(mContext);
        }
    }
}
