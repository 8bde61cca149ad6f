/*
 * Hosts the home screen: a loader supplies the list of navigation items, and each load that asks
 * for a refresh rebuilds a stack of child section fragments, one per item. Which section each item
 * gets depends on whether this screen's own destination is "home" or "home_reference". For "home"
 * it also builds a message marquee. On every resume the marquee's pages, header text and logo
 * padding are recomputed from the messages CarnivalHelper returns plus any trial overlay. The item
 * list is kept across recreation through the saved-state bundle, so the loader starts again from
 * it.
 */
package com.qualadex.android.fragment;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.belmenia.sdk.Message;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CarnivalHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.HomeMessagesAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.loader.HomeLoader;
import com.qualadex.android.model.App;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.TrialTimer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment {
    /**
     * Id of the one loader this fragment handles itself; any other id is passed to BaseFragment.
     */
    private static final int LOADER_HOME = 100;

    /**
     * Bundle key under which mNavigationItems is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_NAVIGATION_ITEMS = "key_navigation_items";

    /**
     * Replaced by each HomeLoader result; refreshContent walks it in order to build the sections.
     */
    private ArrayList<NavigationItemAsset> mNavigationItems = new ArrayList<>();
    /**
     * Latest list delivered to the reloadMessages callback, read by displayImportantMessages.
     */
    private ArrayList<Message> mCarnivalMessages = new ArrayList<>();

    private View mMessagesHeader;
    private TextView mMessageHeaderTitleTextView;
    private ViewPager mMarqueeViewPager;
    private View mMarqueeViewHolder;
    private ImageView mBrandLogo;
    private View mMessageHeaderSeeMoreView;
    private CirclePageIndicator mMarqueePageIndicator;
    /**
     * Created only in onCreateView for the "home" destination, so it stays null on reference
     * screens; setupMarquee and the marquee branch of reloadMessages then skip their work.
     */
    private HomeMessagesAdapter mMarqueeAdapter;

    /**
     * The asset goes into the arguments, so the fragment gets it back after recreation.
     */
    public static HomeFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        HomeFragment fragment = new HomeFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Maps an item on a "home" screen to its section fragment. The listed list-style destinations
     * share the extended-card section with its flag false, and three destinations get dedicated
     * sections. Any other value falls back to HomeSectionFragment, so every branch yields a
     * fragment.
     */
    @Nullable
    private Fragment getHomeItemFragment(@NonNull NavigationItemAsset asset) {
        Fragment fragment;
        switch (asset.getNavigationDestination()) {
            case "flashcards":
            case "flashcard_categories":
            case "quizzes":
            case "quiz_categories":
            case "term_categories":
            case "mnemonic_categories":
            case "mnemonics":
            case "navigation_group":
            case "web_page_categories":
            case "attachment_categories":
            case "attachments":
            case "topic_categories":
            case "topics":
                fragment = HomeSectionExtendedCardsFragment.newInstance(asset, false);
                break;
            case "custom_quiz":
                fragment = HomeSectionCustomQuizFragment.newInstance(asset);
                break;
            case "certifications":
                fragment = HomeSectionCertificationsFragment.newInstance(asset);
                break;
            case "user_certifications":
                fragment = HomeSectionUserCertificationsFragment.newInstance(asset);
                break;
            default:
                fragment = HomeSectionFragment.newInstance(asset);
                break;
        }
        return fragment;
    }

    /**
     * For "home_reference" screens only "flashcard_categories" gets the extended-card section,
     * with its flag true; every other destination becomes a HomeReferenceSectionFragment card.
     */
    @Nullable
    private Fragment getHomeReferenceItemFragment(@NonNull NavigationItemAsset asset) {
        Fragment fragment;
        switch (asset.getNavigationDestination()) {
            case "flashcard_categories":
                fragment = HomeSectionExtendedCardsFragment.newInstance(asset, true);
                break;
            default:
                fragment = HomeReferenceSectionFragment.newInstance(asset);
                break;
        }
        return fragment;
    }

    /**
     * Reads the product variable keyed by the home_screen_app_name string, handing over the
     * product name from App as the other value.
     */
    @Override
    @Nullable
    public String getToolbarTitle() {
        return AssetHelper.loadProductVar(mContext, getString(R.string.home_screen_app_name),
                App.getInstance(getActivity()).getProductName());
    }

    /**
     * Recomputes the marquee pager size for the new display width; it does nothing when there is
     * no marquee.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug.v();
        setupMarquee();
    }

    @Override
    public void updateView(int type) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // Tracked on every creation, including recreation.
        Analytics.getInstance().trackEvent(R.string.event_home_screen_view);
        // On recreation the saved list is restored before the loader is initialised, so a newly
        // created HomeLoader starts from it. A missing entry leaves an empty list rather than
        // null.
        if (savedInstanceState != null) {
            mNavigationItems = savedInstanceState.getParcelableArrayList(KEY_NAVIGATION_ITEMS);
            if (mNavigationItems == null) {
                mNavigationItems = new ArrayList<>();
            }
        }
        // initLoader reuses a loader with this id if the LoaderManager still holds one, so
        // onCreateLoader runs only when none exists.
        mLoaderManager.initLoader(LOADER_HOME, null, this);
    }

    private void refreshContent() {
        Debug.v("Refreshing home item sections.");
        if ((mChildFragmentManager != null) && (mNavigationItems != null)) {
            // Pop off the previous section fragments.
            final String tag = HomeFragment.class.getSimpleName();
            // Every section added below goes on the back stack under this tag. Popping inclusively
            // to the tag therefore removes all sections from the previous refresh before the new
            // set is added; without it each refresh would stack another copy of every section.
            mChildFragmentManager.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Reapply the section fragments in the proper order.
            for (NavigationItemAsset asset : mNavigationItems) {
                Fragment fragment = null;
                // The branch depends on this screen's own destination, not on the item's; any
                // other destination leaves fragment null, and the item is skipped.
                switch (mNavigationItemAsset.getNavigationDestination()) {
                    case "home":
                        fragment = getHomeItemFragment(asset);
                        break;
                    case "home_reference":
                        fragment = getHomeReferenceItemFragment(asset);
                        break;
                }
                if (fragment != null) {
                    // One transaction per item keeps the sections in list order inside
                    // home_screen_items. commitAllowingStateLoss lets a refresh from a late load
                    // go through after state has been saved, though such a transaction is not kept
                    // in the saved state.
                    mChildFragmentManager.beginTransaction()
                            .add(R.id.home_screen_items, fragment)
                            .addToBackStack(tag)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    @NonNull
    public Loader onCreateLoader(int id, Bundle args) {
        Debug.v();
        Loader loader = null;
        switch (id) {
            case LOADER_HOME:
                // Hands the loader the current list: the restored one after recreation, or an
                // empty one on first creation.
                loader = new HomeLoader(mContext, mNavigationItems);
                break;
            default:
                loader = super.onCreateLoader(id, args);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object object) {
        final int id = loader.getId();
        Debug.v(id);
        switch (id) {
            case LOADER_HOME:
                HomeLoader.Data data = (HomeLoader.Data) object;
                // The list is always replaced, but the child sections are rebuilt only when the
                // loader sets refreshViews; a result without the flag leaves the existing sections
                // in place.
                mNavigationItems = data.navigationItemAssets;
                if (data.refreshViews) {
                    refreshContent();
                }
                break;
            default:
                super.onLoadFinished(loader, object);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_home, parent, false);

        mBrandLogo = mView.findViewById(R.id.brand_logo);

        // Load the brand logo for the screen.
        if (Utils.setResourceDrawableFromString(mContext, mBrandLogo, "brand_logo")) {
            mBrandLogo.setVisibility(View.VISIBLE);
        }

        // Marquee views are wired only for "home". The holder starts hidden until reloadMessages
        // counts something to show.
        switch (mNavigationItemAsset.getNavigationDestination()) {
            case "home":
                mMarqueeAdapter = new HomeMessagesAdapter(mContext, mNavigationItemAsset);
                mMarqueeViewHolder = mView.findViewById(R.id.message_view_holder);
                mMarqueeViewHolder.setVisibility(View.GONE);
                mMarqueeViewPager = mView.findViewById(R.id.view_pager);
                mMarqueeViewPager.setAdapter(mMarqueeAdapter);
                mMarqueePageIndicator = mView.findViewById(R.id.page_indicator);
                mMarqueePageIndicator.setViewPager(mMarqueeViewPager);
                mMessagesHeader = mView.findViewById(R.id.view_messages_header);
                mMessageHeaderTitleTextView = mView.findViewById(R.id.header_title);
                mMessageHeaderSeeMoreView = mView.findViewById(R.id.header_see_more);
                // Sizes the pager now that both adapter and pager exist.
                setupMarquee();
                break;
            case "home_reference":
                Debug.v("Reference app. No marquee.");
                break;
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        Debug.v();
        // Saved so that onCreate can restore it and hand it to a fresh HomeLoader.
        savedInstanceState.putParcelableArrayList(KEY_NAVIGATION_ITEMS, mNavigationItems);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Fetches supported messages through CarnivalHelper. If the page is visible to the user, the
     * callback first opens important unread ones. It then recounts marquee items and updates the
     * header text, the visibility of the holder, indicator and see-more view, the logo padding and
     * finally the adapter.
     */
    private void reloadMessages() {
        // The marquee is filled with Carnival messages.
        Debug.v();
        CarnivalHelper.loadSupportedMessages(mContext, true, (messages, hasUnreadMessages) -> {
            Debug.v();
            mCarnivalMessages = messages;
            // If the page holding us is currently visible: the parent fragment, or this tab page.
            if ((getParentFragment() != null ? getParentFragment() : this).getUserVisibleHint()) {
                displayImportantMessages();
            }
            // The callback can arrive after the view is gone or on a screen without a marquee, so
            // the UI update runs only while the fragment is attached, visible and wired.
            if (mContext != null && isVisible() && mMarqueeAdapter != null && mMarqueeViewPager != null) {
                // Fetch upgrade status to determine if overlays need to be shown.
                final UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(mContext);
                // Calculate total number of marquee items to display based on carnival messages, if we need to show any overlays, etc.
                int marqueeItems = messages.size();
                boolean showOverlay = false;
                switch (upgradeStatus.status) {
                    case TRIAL_EXPIRED:
                        // Example: with 2 messages and TRIAL_EXPIRED but no receipt, showOverlay
                        // is true and there are 3 marquee items; with a receipt the overlay
                        // follows the stored preference.
                        if (upgradeStatus.latestExpiredPurchaseOrder == null ||
                                upgradeStatus.latestExpiredPurchaseOrder.getPurchaseReceipt() == null) {
                            // Without an expired purchase order receipt, always show the trial expired overlay.
                            showOverlay = true;
                        } else {
                            // Check if the trial expired overlay should be shown based on user preference.
                            final String key = "prefs_show_trial_mode_expired_notification" + upgradeStatus.latestExpiredPurchaseOrder.getPurchaseReceipt().getPlatformReceipt();
                            // The key is the fixed prefix plus the receipt's platform receipt, so
                            // the choice is kept per purchase. The default of true shows the
                            // overlay until false is stored for that receipt.
                            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            showOverlay = sharedPreferences.getBoolean(key, true);
                        }
                        if (showOverlay) {
                            marqueeItems++;
                        }
                        break;
                    // An active trial always adds one overlay page.
                    case TRIAL_ACTIVE:
                        showOverlay = true;
                        marqueeItems++;
                        break;
                    // Any other status adds nothing, so the count equals the message count.
                    default:
                        break;
                }

                // Update messages list header based on number of marquee items to display (messages + any marquee overlays).
                mMessageHeaderTitleTextView.setText(mContext.getString(marqueeItems == 1 ? R.string.message : R.string.messages));

                // Update marquee view based on number of marquee items to display.
                final Resources resources = mContext.getResources();
                // Examples: 0 hides the marquee. 1 message with no overlay hides the indicator,
                // then falls through. 2 messages plus an active trial gives 3, which shows the
                // indicator without see-more. 5 or more shows the see-more view and makes the
                // header clickable.
                switch (marqueeItems) {
                    case 0: // No messages or overlays to display.
                        mMarqueeViewHolder.setVisibility(View.GONE);
                        final int topMargin = resources.getDimensionPixelSize(R.dimen.margin_24);
                        // With nothing to show, the logo gets only top padding.
                        mBrandLogo.setPadding(0, topMargin, 0, 0);
                        break;
                    case 1: // No indicator icon and see more arrow.
                        mMarqueePageIndicator.setVisibility(View.GONE);
                        // Fall through.
                    case 2: // No see more arrow.
                    case 3: // No see more arrow.
                    case 4: // No see more arrow.
                        mMarqueeViewHolder.setVisibility(View.VISIBLE);
                        mMarqueeViewPager.setVisibility(View.VISIBLE);
                        // Shown again after an earlier single item hid it.
                        if (marqueeItems > 1) {
                            mMarqueePageIndicator.setVisibility(View.VISIBLE);
                        }
                        mMessageHeaderSeeMoreView.setVisibility(View.GONE);
                        final int margin = resources.getDimensionPixelSize(R.dimen.margin_24);
                        mBrandLogo.setPadding(0, margin, 0, margin);
                        break;
                    default:
                        mMarqueeViewHolder.setVisibility(View.VISIBLE);
                        mMarqueeViewPager.setVisibility(View.VISIBLE);
                        mMarqueePageIndicator.setVisibility(View.VISIBLE);
                        mMessageHeaderSeeMoreView.setVisibility(View.VISIBLE);
                        // Add click listener to messages list header so user is redirected to messages list screen on tapping it.
                        final boolean showOverlayFinal = showOverlay;
                        mMessagesHeader.setOnClickListener((View v) -> {
                            Debug.v();
                            // The value passed depends only on whether an overlay page is present.
                            CarnivalHelper.openMessages(mContext, showOverlayFinal ? 3 : 4);
                        });
                        final int margin2 = resources.getDimensionPixelSize(R.dimen.margin_24);
                        mBrandLogo.setPadding(0, margin2, 0, margin2);
                        break;
                }

                // Update messages in marquee items adapter to display new carnival message items and overlays (if required).
                mMarqueeAdapter.updateMessages(messages, upgradeStatus, showOverlay);
            }
        });
    }

    /**
     * Sizes the pager from the smaller of the display width and marquee_max_width, minus
     * global_padding on both sides. For example, a minimum of 1000px with 20px padding gives a
     * width of 960 and a height of 800. It is skipped until onCreateView has created the adapter
     * and pager.
     */
    private void setupMarquee() {
        Debug.v();
        if ((mMarqueeAdapter != null) && (mMarqueeViewPager != null) && (mContext != null)) {
            int maxWidthFromDisplay = Math.min(mContext.getResources().getDisplayMetrics().widthPixels,
                    mContext.getResources().getDimensionPixelSize(R.dimen.marquee_max_width));

            int marqueeWidth = maxWidthFromDisplay - mContext.getResources().getDimensionPixelSize(R.dimen.global_padding) * 2;
            // Calculate height of marquee to fit on screens, with a ratio of 6:5.
            int marqueeHeight = (int) (marqueeWidth / 1.2f);
            Debug.v("marqueeWidth: %d, marqueeHeight: %d", marqueeWidth, marqueeHeight);
            ViewGroup.LayoutParams layoutParams = mMarqueeViewPager.getLayoutParams();
            layoutParams.width = marqueeWidth;
            layoutParams.height = marqueeHeight;
        }
    }

    /**
     * Opens each unread message whose IMPORTANT attribute parses as true; a missing attribute
     * parses as false. Several messages may be opened in one pass.
     */
    void displayImportantMessages() {
        Debug.v();
        for (Message message : mCarnivalMessages) {
            String important = message.getAttributes().get(CarnivalHelper.MessageAttributes.IMPORTANT);
            Debug.v("Important: %s; Read: %s", important, message.isRead());
            if (Boolean.parseBoolean(important) && !message.isRead()) {
                CarnivalHelper.openMessage(mContext, message);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Load carnival messages and handle display of important messages.
        reloadMessages();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a TrialTimer's countdown when the adapter holds the trial header. Only the pager's
        // child at index 0 is searched, and nothing happens if that child or the timer view is
        // absent.
        if (mMarqueeViewPager != null && mMarqueeAdapter != null) {
            if (mMarqueeAdapter.hasTrialHeaderMessage()) {
                final View child = mMarqueeViewPager.getChildAt(0);
                if (child != null) {
                    final TrialTimer trialTimer = child.findViewById(R.id.trial_timer);
                    if (trialTimer != null) {
                        trialTimer.stopCountDownTimer();
                    }
                }
            }
        }
    }
}
