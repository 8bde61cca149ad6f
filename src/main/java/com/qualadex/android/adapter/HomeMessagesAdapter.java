/*
 * A ViewPager adapter that builds plain views rather than fragments. updateMessages replaces the
 * copied message list, the upgrade status and the overlay flag together, then forces every page to
 * be rebuilt. instantiateItem builds the trial page at position 0 while the overlay is on;
 * otherwise it builds a message page, with the message index shifted back by the overlay.
 * destroyItem stops any countdown before it removes a view. Before the first updateMessages the
 * count is zero, so no page is requested and mUpgradeStatus is never read while it is still null.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.belmenia.sdk.Message;
import com.qualadex.android.CarnivalHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.ui.TrialTimer;

import java.util.ArrayList;

/**
 * The home screen's message marquee: a trial page first while the overlay is shown (a running
 * trial with its countdown, or an ended one that can be dismissed), then the messages. It holds at
 * most MAX_PAGES pages; the home screen's "see more" opens the stream after them.
 */
public class HomeMessagesAdapter extends PagerAdapter {

    /**
     * The cap includes the trial page: with the overlay on and five messages, getCount gives
     * min(4, 6) = 4, which shows the trial page and the first three messages.
     */
    private static final int MAX_PAGES = 4;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private NavigationItemAsset mNavigationItemAsset;
    private ArrayList<Message> mMessages = new ArrayList<>();
    private UserHelper.UpgradeStatus mUpgradeStatus;
    /**
     * Besides choosing the trial page, this flag shifts every message page one position to the
     * right.
     */
    private boolean mShowOverlay;

    public HomeMessagesAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mNavigationItemAsset = navigationItemAsset;
    }

    /**
     * Turns false as soon as an ended trial is dismissed, without waiting for a new updateMessages
     * call.
     */
    public boolean hasTrialHeaderMessage() {
        return mShowOverlay;
    }

    public void updateMessages(@NonNull ArrayList<Message> messages, @NonNull UserHelper.UpgradeStatus upgradeStatus, boolean showOverlay) {
        Debug.v("messages: %d, showOverlay: %b", messages.size(), showOverlay);
        // The adapter keeps its own copy, so later changes to the caller's list cannot alter a
        // count the pager has already read.
        mMessages = new ArrayList<>(messages);
        mUpgradeStatus = upgradeStatus;
        mShowOverlay = showOverlay;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no overlay and two messages this gives 2; with the overlay on and no messages it
        // gives 1, just the trial page.
        return Math.min(MAX_PAGES, mMessages.size() + (mShowOverlay ? 1 : 0));
    }

    /**
     * POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, which also
     * stops old countdowns through destroyItem.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages are rebuilt from the current messages after every update.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Debug.v("position: %d", position);
        View page;
        if (mShowOverlay && position == 0) {
            page = createTrialPage(container);
        } else {
            // With the overlay on, position 2 maps to mMessages index 1; with it off, positions
            // map one to one.
            final Message message = mMessages.get(position - (mShowOverlay ? 1 : 0));
            page = mLayoutInflater.inflate(R.layout.home_message_page, container, false);
            ((TextView) page.findViewById(R.id.title)).setText(message.getTitle());
            ((TextView) page.findViewById(R.id.text)).setText(message.getText() != null ? Html.fromHtml(message.getText()) : "");
            // The message is captured at build time, so a tap opens the message this page shows.
            page.setOnClickListener(v -> CarnivalHelper.openMessage(mContext, message));
        }
        // PagerAdapter does not attach pages itself; the view has to be added here before it is
        // returned.
        container.addView(page);
        return page;
    }

    private View createTrialPage(@NonNull ViewGroup container) {
        View page = mLayoutInflater.inflate(R.layout.home_message_trial, container, false);
        TextView title = page.findViewById(R.id.title);
        TrialTimer trialTimer = page.findViewById(R.id.trial_timer);
        View dismiss = page.findViewById(R.id.btn_dismiss);
        // Any status other than TRIAL_ACTIVE is shown as an ended trial; the active branch expects
        // the highest active trial order and its receipt to be set.
        if (mUpgradeStatus.status == UserHelper.UpgradeStatus.Status.TRIAL_ACTIVE) {
            title.setText(R.string.trial_active_title);
            trialTimer.startCountDownTimer(mUpgradeStatus.highestTrialActivePurchaseOrder.getPurchaseReceipt().getExpiresAt());
            dismiss.setVisibility(View.GONE);
        } else {
            title.setText(R.string.trial_expired_title);
            trialTimer.setVisibility(View.GONE);
            // Only the ended-trial page gets a dismiss action; the active page hides the button.
            dismiss.setOnClickListener(v -> dismissTrialExpired());
        }
        // The upgrade screen is told its source by formatting this navigation item's id into the
        // source string.
        page.findViewById(R.id.btn_upgrade).setOnClickListener(v -> FragmentFactory.showUpgradeScreen(mContext,
                mContext.getString(R.string.property_upgrade_screen_source_home_screen_navigation_item_x, String.valueOf(mNavigationItemAsset.getId()))));
        return page;
    }

    /**
     * The ended-trial page stays away for this receipt once dismissed; the home screen reads the
     * same preference.
     */
    private void dismissTrialExpired() {
        Debug.v();
        PurchaseReceiptAsset receipt = mUpgradeStatus.latestExpiredPurchaseOrder != null
                ? mUpgradeStatus.latestExpiredPurchaseOrder.getPurchaseReceipt() : null;
        // Without an expired receipt nothing is saved, so the page is only hidden until the next
        // update with showOverlay set.
        if (receipt != null) {
            // The key is the constant prefix plus the platform receipt, so each receipt keeps its
            // own flag.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putBoolean("prefs_show_trial_mode_expired_notification" + receipt.getPlatformReceipt(), false).apply();
        }
        // Clearing the flag and notifying removes the trial page at once and moves the first
        // message to position 0.
        mShowOverlay = false;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View page = (View) object;
        // Message pages have no trial_timer, so the lookup can return null; a trial page's
        // countdown is stopped before its view is dropped.
        TrialTimer trialTimer = page.findViewById(R.id.trial_timer);
        if (trialTimer != null) {
            trialTimer.stopCountDownTimer();
        }
        container.removeView(page);
    }
}
