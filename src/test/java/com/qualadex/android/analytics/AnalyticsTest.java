/*
 * Checks that Analytics forwards events, purchases, user identity, dimension increments and
 * remote-config sync to each analytics and support service. The service SDK classes used here
 * expose what they recorded, so each assertion reads the latest entry. Analytics does its work on
 * its own executor, so tests call drain after each call before asserting; TrackPurchaseTask is
 * instead run directly. setUp points the server_root preference at a freshly started server and
 * then initializes Analytics.
 */
package com.qualadex.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.apptimize.Apptimize;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.localytics.android.Localytics;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private Application mApp;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer(0).start();
        mApp = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before initialize runs.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_root", mServer.getRoot()).commit();
        Analytics.getInstance().initialize(mApp);
        // An earlier test class's home screen may have synced already (static stand-in state).
        FirebaseRemoteConfig.reset();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    // Tasks run in order on one thread: once this runs, everything queued before it has run.
    private static void drain() throws Exception {
        FutureTask<Void> done = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        // A task queued after the work under test; waiting on it means that work has finished.
        Analytics.getInstance().getExecutor().execute(done);
        // Fails with a timeout after 20 seconds instead of hanging if the executor never reaches
        // the task.
        done.get(20, TimeUnit.SECONDS);
    }

    private static Localytics.Event lastLocalyticsEvent() {
        List<Localytics.Event> events = Localytics.getTaggedEvents();
        return events.get(events.size() - 1);
    }

    /**
     * fromEnd 0 is the last event and 1 the one before it.
     */
    private Bundle lastFirebaseEvent(int fromEnd) {
        List<Bundle> events = FirebaseAnalytics.getInstance(mApp).getLoggedEvents();
        return events.get(events.size() - 1 - fromEnd);
    }

    private static AppsFlyerLib.Event lastAppsFlyerEvent() {
        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().getTrackedEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void trackedEventReachesEachServiceWithItsProperties() throws Exception {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("query", "heart rate");

        // The event name resource resolves to "completed_search", as the checks below show.
        Analytics.getInstance().trackEvent(R.string.event_completed_search, properties);
        drain();

        assertEquals("completed_search", lastLocalyticsEvent().name);
        assertEquals("heart rate", lastLocalyticsEvent().attributes.get("query"));
        assertEquals("completed_search", lastFirebaseEvent(0).getString("name"));
        assertEquals("heart rate", lastFirebaseEvent(0).getBundle("params").getString("query"));
        assertEquals("completed_search", lastAppsFlyerEvent().name);
        List<String> log = Crashlytics.getLog();
        assertEquals("completed_search", log.get(log.size() - 1));
    }

    @Test
    public void purchaseReachesEachServiceWithItsAmountAndCurrency() throws Exception {
        // Debug logging for app events makes the Facebook SDK log the purchase, which the test
        // then reads from ShadowLog.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        TrackPurchaseTask task = new TrackPurchaseTask(mApp);
        task.mAnalyticsInfo = new BaseAnalyticsTask.AnalyticsInfo();
        task.mAnalyticsInfo.priceCents = 1999;
        task.mAnalyticsInfo.eventProperties.put("currency", "EUR");
        task.mAnalyticsInfo.eventProperties.put("product_id", "premium.yearly");
        task.mAnalyticsInfo.eventProperties.put("price", "19.99");
        task.mAnalyticsInfo.eventProperties.put("order_id", "GPA.1");
        task.mAnalyticsInfo.eventProperties.put("purchase_order_name", "Premium");

        // Runs on the calling thread, so no drain is needed.
        task.run();

        String facebookPurchase = null;
        // Keeps the last log line that mentions the purchase event.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains("fb_mobile_purchase")) {
                facebookPurchase = item.msg;
            }
        }
        // The pattern requires 19.99 followed by a comma or a closing brace, so a longer number
        // such as 19.995 does not pass.
        assertTrue(facebookPurchase, facebookPurchase.matches(".*\"_valueToSum\":19.99[,}].*") && facebookPurchase.contains("\"fb_currency\":\"EUR\""));
        // The same 1999 cents reaches Localytics as the string "1999" and Firebase as a long,
        // while AppsFlyer gets the "19.99" price property.
        assertEquals("1999", lastLocalyticsEvent().attributes.get("Item Price"));
        Bundle charge = lastFirebaseEvent(1);
        assertEquals("track_charge", charge.getString("name"));
        assertEquals(1999, charge.getBundle("params").getLong("value"));
        assertEquals("EUR", charge.getBundle("params").getString("currency"));
        // The last Firebase event is named from the product id with its dot turned into an
        // underscore: premium.yearly gives track_charge_premium_yearly, logged after the generic
        // charge.
        assertEquals("track_charge_premium_yearly", lastFirebaseEvent(0).getString("name"));
        assertEquals("af_purchase", lastAppsFlyerEvent().name);
        assertEquals("19.99", lastAppsFlyerEvent().values.get("af_revenue"));
        assertEquals("EUR", lastAppsFlyerEvent().currencyCode);
        List<String> tracked = Apptimize.getTrackedEvents();
        // Apptimize receives the order name with the cents as a double.
        assertEquals("apptimize_purchased Premium=1999.0", tracked.get(tracked.size() - 1));
    }

    @Test
    public void identifySendsTheActiveUserAndTagsTheLogin() throws Exception {
        // Gives identify an active user whose email the services can receive.
        UserUtils.restoreUserForAppReset(mApp);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("result_code", "201");
        properties.put("first_name", "Sam");

        Analytics.getInstance().identify(properties);
        drain();

        assertEquals("sam@example.com", Localytics.getCustomerId());
        assertEquals("Sam", Localytics.getProfileAttributes().get("first_name"));
        assertEquals("sam@example.com", Localytics.getCustomDimension(0));
        // Identify also tags a login event with the method "native".
        assertEquals("Customer Logged In", lastLocalyticsEvent().name);
        assertEquals("native", lastLocalyticsEvent().attributes.get("Method"));
        assertEquals(String.valueOf(UserHelper.getUpgradeStatus(mApp).status), Localytics.getProfileAttributes().get("trial_status"));
        assertEquals("sam@example.com", Crashlytics.getUserEmail());
        assertEquals("unavailable", Crashlytics.getKeys().get("app_store"));
        assertEquals("1", Apptimize.getCustomerUserId());
        assertEquals("sam@example.com", ((AnonymousIdentity) Zendesk.INSTANCE.getIdentity()).getEmail());
    }

    @Test
    public void dimensionIsIncrementedFromItsStoredValue() throws Exception {
        // Dimensions are stored as strings; "4" is the starting value.
        Localytics.setCustomDimension(10, "4");

        // Reads "4", adds one and stores "5", which getLocalyticsDimensionAsInt parses back to 5.
        Analytics.getInstance().incrementCustomDimension(10);
        drain();

        assertEquals("5", Localytics.getCustomDimension(10));
        assertEquals(5, Analytics.getInstance().getLocalyticsDimensionAsInt(10));
    }

    @Test
    public void syncPushesFetchedPredictionsAndApptimizeValues() throws Exception {
        // Only the churn prediction is given a server value.
        FirebaseRemoteConfig.setServerValues(Collections.singletonMap("firebase_predictions_churn", "likely"));

        Analytics.getInstance().syncAnalyticsData();
        // The fetch listener is queued behind the task itself.
        drain();
        drain();

        assertEquals("likely", Localytics.getProfileAttributes().get("firebase_predictions_churn"));
        // A prediction with no server value is stored as an empty string.
        assertEquals("", Localytics.getProfileAttributes().get("firebase_predictions_spend"));
        assertEquals("remote_config_updated", lastLocalyticsEvent().name);
        // Only the key's presence is checked, not its value.
        assertTrue(Localytics.getProfileAttributes().containsKey("hide_humankit"));
    }
}
