/*
 * Tests the upgrade plans screen against the ShadowStandInStore billing shadow, the graduation
 * status and date screens, and the welcome back screen. setUp starts a StandInServer, saves its
 * root as "server_root" in the default preferences, resets the store shadow, restores the user and
 * creates a plain host activity; tearDown stops the server. Screens are reached either through a
 * FragmentFactory call or through a seeded destination, and both routes end in open(Class,
 * Intent), which builds the activity and drains the main looper. lastEvent waits on the analytics
 * executor before reading tagged events, so events queued by a click are counted.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ShadowStandInStore;
import com.localytics.android.Localytics;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.stub.StandInServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The upgrade (plans) screen, the important dates and the welcome back screen, opened by
 * their seed items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInStore.class)
public class AccountScreensTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Activity mFrom;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // Analytics reaches the messaging stand-in.
        mServer = new StandInServer(0).start();
        // commit() writes synchronously, unlike apply(), so the root is stored before any screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("server_root", mServer.getRoot()).commit();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.qualadex.android.com.squareup.picasso");
        ShadowStandInStore.reset();
        UserUtils.restoreUserForAppReset(mContext);
        // The plain activity is the launcher whose started intents the open helpers pick up.
        mFrom = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, and idling then runs
     * main-thread work it posted.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Starts the first seeded item for the destination from mFrom, then opens the intent that this
     * produced as the given screen class.
     */
    private <T extends Activity> T open(Class<T> screen, String destination) {
        FragmentFactory.setFragment(mFrom, AssetHelper.loadNavigationItems(mContext.getContentResolver(), destination).get(0));
        return open(screen, shadowOf(mFrom).getNextStartedActivity());
    }

    /**
     * The navigation item travels under "key_navigation_item_asset" inside the bundle extra
     * "key_intent_extra".
     */
    private static NavigationItemAsset itemOf(Intent intent) {
        return intent.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
    }

    /** The attributes of the analytics events of that name tagged so far, the last one. */
    private static Map<String, String> lastEvent(String name) throws Exception {
        // An empty task put on the analytics executor finishes only after earlier tasks, if that
        // executor runs tasks in order; waiting up to 20 s for it gives events from earlier clicks
        // time to be tagged.
        FutureTask<Void> done = new FutureTask<>(() -> { }, null);
        Analytics.getInstance().getExecutor().execute(done);
        done.get(20, TimeUnit.SECONDS);
        Map<String, String> attributes = null;
        // Each match overwrites the previous one, so the last tagged event of that name wins; null
        // comes back when none was tagged.
        for (Localytics.Event event : Localytics.getTaggedEvents()) {
            if (name.equals(event.name)) {
                attributes = event.attributes;
            }
        }
        return attributes;
    }

    /**
     * Builds one "name: status; " entry per laid-out card, for example "Premium Monthly: Choose
     * this plan; ", so only cards that are currently child views count.
     */
    private static String plans(Activity plans) {
        RecyclerView cards = plans.findViewById(R.id.purchase_orders_holder);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < cards.getChildCount(); i++) {
            text.append(((TextView) cards.getChildAt(i).findViewById(R.id.name)).getText()).append(": ")
                    .append(((TextView) cards.getChildAt(i).findViewById(R.id.status)).getText()).append("; ");
        }
        return text.toString();
    }

    @Test
    public void upgradeShowsThePlansAndAnUnpaidChoiceBuysNothing() throws Exception {
        FragmentFactory.showUpgradeScreen(mFrom, "test_source");
        ViewActivity upgrade = open(ViewActivity.class, shadowOf(mFrom).getNextStartedActivity());
        assertEquals("Premium Monthly: Choose this plan; Premium Yearly: Choose this plan; ", plans(upgrade));
        // The upgrade screen hides its app bar.
        assertEquals(View.GONE, upgrade.findViewById(R.id.app_bar_layout).getVisibility());

        // The store takes no payment: the choice is tracked, nothing is owned, the screen stays.
        ((RecyclerView) upgrade.findViewById(R.id.purchase_orders_holder)).getChildAt(1).performClick();
        assertEquals("test_source", lastEvent("selected_subscription_type").get("source"));
        // No SKU counts as subscribed after the click, because the store shadow took no payment.
        assertNull(SubscriptionHelper.getCurrentlySubscribedSku(mContext));
        assertFalse(upgrade.isFinishing());
        upgrade.findViewById(R.id.btn_close).performClick();
        assertTrue(upgrade.isFinishing());

        // A subscription the store holds marks its plan as the current one.
        ShadowStandInStore.addPurchase("subs", new Purchase("{\"orderId\":\"o1\",\"productId\":\"qualadex_premium_yearly\"}", ""));
        // Reopening through the seeded "upgrade_subscription" destination rebuilds the cards with
        // the store's purchases.
        assertEquals("Premium Monthly: Choose this plan; Premium Yearly: Your current plan; ",
                plans(open(ViewActivity.class, "upgrade_subscription")));
    }

    @Test
    public void graduationStatusLeadsToADateThatIsSavedAndTracked() throws Exception {
        ViewActivity status = open(ViewActivity.class, "grad_status");
        // The negative button answers the graduation question "No", is tracked as selected_status
        // "No" and leads to the grad_date item.
        status.findViewById(R.id.btn_negative).performClick();
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals("grad_date", itemOf(next).getNavigationDestination());
        assertEquals("No", lastEvent("selected_grad_status").get("selected_status"));

        ViewActivity date = open(ViewActivity.class, next);
        date.findViewById(R.id.date_input).performClick();
        // Tapping the date field shows an AlertDialog that holds the date picker.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chosen date is March 1 of the year after the current one.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(year, Calendar.MARCH, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field shows only the month name and year, e.g. "March " followed by that year.
        assertEquals("March " + year, ((TextView) date.findViewById(R.id.date_input)).getText().toString());
        date.findViewById(R.id.action_button).performClick();

        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(user.getExpectedGraduationDate());
        // Comparing year * 12 + month ignores the saved timestamp's day and time; Calendar.MARCH
        // is 2, so March of year Y gives Y * 12 + 2 on both sides.
        assertEquals(year * 12 + Calendar.MARCH, saved.get(Calendar.YEAR) * 12 + saved.get(Calendar.MONTH));
        // The tracked date is month/day/year with two-digit month and day, e.g. "03/01/" followed
        // by the year.
        assertEquals("03/01/" + year, lastEvent("saved_grad_date").get("date"));
        // Saving the date closes the screen.
        assertTrue(date.isFinishing());
    }

    @Test
    public void welcomeBackContinuesSwitchesOrSignsInWithFacebook() {
        // The seeded "login" item opens UserAccountActivity, greeting the seeded user by first
        // name and email.
        UserAccountActivity welcome = open(UserAccountActivity.class, "login");
        assertEquals("Welcome back, Sam", ((TextView) welcome.findViewById(R.id.title)).getText().toString());
        TextView continueButton = welcome.findViewById(R.id.continue_button);
        assertEquals("Continue as sam@example.com", continueButton.getText().toString());
        // Signing in is a stand-in that says so; neither button reopens this screen.
        continueButton.performClick();
        assertEquals(mContext.getString(R.string.sign_in_unavailable), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next assertion see only the toast from switch_account.
        ShadowToast.reset();
        welcome.findViewById(R.id.switch_account).performClick();
        assertEquals(mContext.getString(R.string.sign_in_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // A user who signed in with Facebook continues with Facebook (a stand-in that refuses).
        ContentValues token = new ContentValues();
        token.put("facebook_authentication_token", "token");
        // With no selection the update sets the token on every row of the users table, and the
        // screen reopened below reads it and changes its button.
        mContext.getContentResolver().update(DatabaseContract.buildTableUri("users"), token, null, null);
        welcome = open(UserAccountActivity.class, "login");
        continueButton = welcome.findViewById(R.id.continue_button);
        assertEquals("Continue with Facebook", continueButton.getText().toString());
        continueButton.performClick();
        assertEquals(mContext.getString(R.string.facebook_sign_in_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
