/*
 * Base for pager pages that show one asset with Previous and Next or Done buttons. onCreate reads
 * the asset, the page index and the neighbour flags from the arguments, and takes navigation
 * callbacks from the host. Clicks on btn_previous and lbl_flip go through previousModel and
 * nextModel. These ask the host to move, then send an analytics event chosen by the navigation
 * destination, carrying the properties gathered by addAnalyticsProperty. getUserVisibleHint
 * compares mIndex with the host pager's current index.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.StringRes;

import com.qualadex.android.Debug;
import com.qualadex.android.PagerNavigationCallbacks;
import com.qualadex.android.R;
import com.qualadex.android.activity.BasePagerActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationDestination;

import java.util.HashMap;

public abstract class BasePagerLoaderFragment extends BaseFragment {

    /**
     * The asset this page shows. It comes from the "key_id" argument, and subclasses may replace
     * it once a loader finishes.
     */
    protected BaseAsset mAsset;
    /**
     * These flags say whether a page exists before or after this one. Subclasses use them to hide
     * Previous and to label the forward button Next or Done.
     */
    protected boolean bHasPrevious;
    protected boolean bHasNext;
    protected PagerNavigationCallbacks mPagerNavigationCallbacks;
    protected int mIndex;

    /**
     * Filled by addAnalyticsProperty and sent unchanged with every navigation event.
     */
    protected HashMap<String, String> mAnalyticsProperties = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // Callbacks exist only when the host implements PagerNavigationCallbacks. Without them,
        // previousModel does nothing, nextModel closes a last page, and no analytics are sent.
        if (mContext instanceof PagerNavigationCallbacks) {
            mPagerNavigationCallbacks = (PagerNavigationCallbacks) mContext;
        }
        Debug.v("PagerNavigationCallbacks: %s", mPagerNavigationCallbacks);
        // With no arguments, the fields keep their defaults: a null asset, no neighbours and index
        // 0.
        Bundle extras = getArguments();
        if (extras != null) {
            mAsset = extras.getParcelable("key_id");
            bHasPrevious = extras.getBoolean("key_nav_previous");
            bHasNext = extras.getBoolean("key_nav_next");
            mIndex = extras.getInt("key_index");
        }
        Debug.v("index: %d, asset: %s, navigationDestination: %s, hasPrevious: %b, hasNext: %b",
                mIndex, mAsset, mNavigationItemAsset.getNavigationDestination(), bHasPrevious, bHasNext);
    }

    @Override
    public void onClick(View v) {
        Debug.v();
        int id = v.getId();
        // lbl_flip, the labelled Next or Done button, is routed to nextModel.
        switch (id) {
            case R.id.btn_previous:
                Debug.v("Click Previous");
                previousModel();
                break;
            case R.id.lbl_flip:
                Debug.v("Click Next");
                nextModel();
                break;
            default:
        }
    }

    protected void sendAnalytics() {
        // No-op.
    }

    /**
     * The host moves first, then exactly one event is sent: the first destination check that
     * matches, tested in order. A destination matching none of the five sends nothing.
     */
    public void previousModel() {
        Debug.v();
        if (mPagerNavigationCallbacks != null) {
            mPagerNavigationCallbacks.modelPrevious();

            String navigationDestination = mNavigationItemAsset.getNavigationDestination();
            if (NavigationDestination.isFlashcard(navigationDestination)) {
                Analytics.getInstance().trackEvent(R.string.event_tapped_previous_practice_question,
                        mAnalyticsProperties);
            } else if (NavigationDestination.isTerminology(navigationDestination)) {
                Analytics.getInstance().trackEvent(R.string.event_tapped_previous_terminology,
                        mAnalyticsProperties);
            } else if (NavigationDestination.isMnemonic(navigationDestination)) {
                Analytics.getInstance().trackEvent(R.string.event_tapped_previous_mnemonic,
                        mAnalyticsProperties);
            } else if (NavigationDestination.isWebPage(navigationDestination)) {
                Analytics.getInstance().trackEvent(R.string.event_tapped_previous_web_page,
                        mAnalyticsProperties);
            } else if (NavigationDestination.isTopic(navigationDestination)) {
                Analytics.getInstance().trackEvent(R.string.event_tapped_previous_topic,
                        mAnalyticsProperties);
            }
        }
    }

    /**
     * On Next, only flashcard, terminology and topic destinations send an event, so mnemonic and
     * web page moves go untracked. Without callbacks and with bHasNext true, the click does
     * nothing.
     */
    public void nextModel() {
        Debug.v();
        if (mPagerNavigationCallbacks != null) {
            mPagerNavigationCallbacks.modelNext();

            String navigationDestination = mNavigationItemAsset.getNavigationDestination();
            if (NavigationDestination.isFlashcard(navigationDestination)) {
                Analytics.getInstance().trackEvent(R.string.event_skipped_practice_question,
                        mAnalyticsProperties);
            } else if (NavigationDestination.isTerminology(navigationDestination)) {
                Analytics.getInstance().trackEvent(R.string.event_skipped_terminology,
                        mAnalyticsProperties);
            } else if (NavigationDestination.isTopic(navigationDestination)) {
                Analytics.getInstance().trackEvent(R.string.event_tapped_next_topic,
                        mAnalyticsProperties);
            }
        } else if (!bHasNext) {
            // A page shown on its own (a reference topic, a strategy): Done closes its screen.
            requireActivity().finish();
        }
    }

    /**
     * Adds a property to the analytics properties sent with navigation events.
     *
     * @param key String resource of the property name.
     * @param value The property value.
     */
    public void addAnalyticsProperty(@StringRes int key, String value) {
        // Before the fragment has a context, the property is silently dropped.
        if (mContext != null) {
            // The application context resolves the string resource.
            Context context = mContext.getApplicationContext();
            mAnalyticsProperties.put(context.getString(key), value);
        }
    }

    /**
     * Example: if the pager's current index is 3, only the page with mIndex 3 reports itself
     * visible. Outside a BasePagerActivity, the default hint applies.
     */
    @Override
    public boolean getUserVisibleHint() {
        // Inside a pager, this fragment is visible only when it is the current page.
        if (mContext instanceof BasePagerActivity) {
            BasePagerActivity activity = (BasePagerActivity) mContext;
            return activity.getCurrentIndex() == mIndex;
        }

        return super.getUserVisibleHint();
    }

}
