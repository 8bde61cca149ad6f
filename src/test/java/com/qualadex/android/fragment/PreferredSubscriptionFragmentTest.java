/*
 * Checks PreferredSubscriptionFragment's start button and plan text against the product details
 * held by ShadowStandInStore. It then buys the plan and checks the stored subscription and the
 * tracked purchase event. Each call to open builds a new host activity and commits a new fragment,
 * so the fragment sees the store's state at the time it is opened. setUp resets that shadow before
 * every test, so no product or payment setting carries over from another test.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.ShadowStandInStore;
import com.localytics.android.Localytics;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The preferred plan offer through BaseUpgradeFragment's billing: unavailable while the store
 * offers nothing (unpaid), priced from the store's terms, and owned once bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInStore.class)
public class PreferredSubscriptionFragmentTest {

    /**
     * A minimal BaseActivity that hosts the fragment: it supplies a theme and a layout containing
     * R.id.coordinator_layout.
     */
    public static class HostActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so it is in place when the base class builds
            // the screen.
            setTheme(R.style.HLT_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public int getContentView() {
            return R.layout.activity_asset_pager;
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowStandInStore.reset();
    }

    private View open() {
        // Takes index 1 of the Subscription purchase orders as the plan under test. get throws if
        // the list has fewer than two entries.
        PurchaseOrderAsset monthly = AssetHelper.loadAllPurchaseOrders(mContext.getContentResolver(), "Subscription").get(1);
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("purchase_order");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        PreferredSubscriptionFragment fragment = PreferredSubscriptionFragment.newInstance(item, monthly);
        // commitNow attaches the fragment at once. Idling the looper then runs the work posted
        // while the fragment was created, so the returned view is settled.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.coordinator_layout, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getView();
    }

    @Test
    public void offerFollowsTheStoreAndABoughtPlanIsOwned() throws Exception {
        // With no product details in the store, the button reads not_available and is disabled.
        Button start = open().findViewById(R.id.start_btn);
        assertEquals(mContext.getString(R.string.not_available), start.getText().toString());
        assertFalse(start.isEnabled());

        // The product gives a one-week trial (P1W) and a monthly period (P1M) at $9.99. These show
        // as "7-day free trial" and "$9.99/month".
        ShadowStandInStore.addSkuDetails(new SkuDetails("{\"productId\":\"qualadex_premium_monthly\",\"type\":\"subs\",\"price\":\"$9.99\","
                + "\"price_amount_micros\":9990000,\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P1W\"}"));
        // The screen is opened again after the product is added, so the new fragment sees it.
        View view = open();
        start = view.findViewById(R.id.start_btn);
        assertEquals("Start 7-day free trial", start.getText().toString());
        TextView details = view.findViewById(R.id.subscription_details);
        assertEquals("7-day free trial. Then $9.99/month.", details.getText().toString());

        assertNull(SubscriptionHelper.getCurrentlySubscribedSku(mContext));
        // With payment accepted, the click completes the purchase before performClick returns, so
        // the subscribed sku can be checked right away.
        ShadowStandInStore.setPaymentAccepted(true);
        start.performClick();
        assertEquals("qualadex_premium_monthly", SubscriptionHelper.getCurrentlySubscribedSku(mContext));

        // The purchase is tracked at its store price: tasks run in order, so this runs after it.
        FutureTask<Void> tracked = new FutureTask<>(() -> { }, null);
        Analytics.getInstance().getExecutor().execute(tracked);
        // Waits up to 20 seconds for the marker task and throws TimeoutException if it has not run
        // by then.
        tracked.get(20, TimeUnit.SECONDS);
        String price = null;
        // The loop keeps the price of the last Purchased event if more than one was tagged.
        for (Localytics.Event event : Localytics.getTaggedEvents()) {
            if ("Purchased".equals(event.name)) {
                price = event.attributes.get("Item Price");
            }
        }
        // A price_amount_micros of 9990000 is $9.99, and it is tracked as "999", the price in
        // cents.
        assertEquals("999", price);
    }
}
