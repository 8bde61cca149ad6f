/*
 * Drives the about screen, the "apps for you" screen, the feature tip dialog and the web page
 * dialog under Robolectric. open() looks up the first seeded navigation item for a destination,
 * lets FragmentFactory start its screen from a plain host activity, then builds that started
 * ViewActivity and drains the main looper. opened() reads the ACTION_VIEW intent that a click
 * handed to the system, so links are checked by their URIs and no page is loaded. Picasso's
 * content provider is registered first, because Picasso gets its context from that provider.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.dialog.FeatureTipDialogFragment;
import com.qualadex.android.dialog.WebPageDialogFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * About and "apps for you" (opened by their seed items in "Study More"), the feature tip and the
 * web page overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutAndOverlaysTest {

    /**
     * The application context, used for content lookups, strings and the package name.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Activity mFrom;

    @Before
    public void setUp() {
        // The authority is the app's package name followed by ".com.squareup.picasso".
        Robolectric.setupContentProvider(PicassoProvider.class, "com.qualadex.android.com.squareup.picasso");
        // The plain activity only acts as the launcher whose started intents are read back.
        mFrom = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ViewActivity open(String destination) throws InterruptedException {
        // Takes the first item seeded for the destination, so an unknown destination fails here
        // with an index error.
        FragmentFactory.setFragment(mFrom, AssetHelper.loadNavigationItems(mContext.getContentResolver(), destination).get(0));
        // getNextStartedActivity removes the intent it returns, so the next call sees only later
        // starts.
        ViewActivity screen = Robolectric.buildActivity(ViewActivity.class, shadowOf(mFrom).getNextStartedActivity()).setup().get();
        // Idling runs work posted to the main thread, such as fragment transactions, before the
        // test reads any views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String opened(Activity activity) {
        // Each call takes the oldest unread started intent, so calls after successive clicks check
        // them in click order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void aboutLinksOutAndAppsForYouOpensTheShownApp() throws Exception {
        ViewActivity about = open("about");
        about.findViewById(R.id.facebook).performClick();
        assertEquals("https://social.example/qualadex", opened(about));
        about.findViewById(R.id.twitter).performClick();
        assertEquals("https://micro.example/qualadex", opened(about));
        about.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + mContext.getPackageName(), opened(about));

        ViewActivity apps = open("apps_for_you");
        TabLayout tabs = apps.findViewById(R.id.tab_layout);
        // The tabs appear only after a background load, so this polls up to 100 times with 20 ms
        // sleeps (about 2 s) until there are two tabs; if they never appear it carries on and the
        // assertions below fail.
        for (int i = 0; i < 100 && tabs.getTabCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(mContext.getString(R.string.apps_for_you), apps.getSupportActionBar().getTitle().toString());
        // With the first tab selected, the call-to-action button opens the pharmacy app's store
        // page.
        apps.findViewById(R.id.cta_button).performClick();
        assertEquals("https://store.example/apps/qualadex-pharmacy", opened(apps));
        // Selecting the second tab changes which app the same button opens.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        apps.findViewById(R.id.cta_button).performClick();
        assertEquals("https://store.example/apps/qualadex-paramedic", opened(apps));
    }

    @Test
    public void overlaysShowTheirContentAndClose() {
        // A ViewActivity built without an intent serves only as the host, and its R.id.container
        // view is the tip's anchor.
        ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class).setup();
        ViewActivity host = controller.get();
        FragmentManager fragments = host.getSupportFragmentManager();
        View anchor = host.findViewById(R.id.container);
        FeatureTipDialogFragment tip = FeatureTipDialogFragment.newInstance("New", "Tap <b>here</b>", "Got it");
        tip.show(fragments, "tip", anchor, anchor, Gravity.BOTTOM);
        shadowOf(Looper.getMainLooper()).idle();
        View tipView = tip.getDialog().findViewById(R.id.tip_lower_shade);
        assertEquals("New", ((TextView) tipView.findViewById(R.id.tip_title)).getText().toString());
        // "Tap <b>here</b>" reads back as "Tap here", so the description's markup becomes styling
        // and not literal tags.
        assertEquals("Tap here", ((TextView) tipView.findViewById(R.id.tip_description)).getText().toString());
        // Recreated (say, on rotation), the tip shows below its band again.
        fragments = controller.recreate().get().getSupportFragmentManager();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the fragment manager brings back a new instance under the tag "tip", so
        // the old reference cannot be used.
        tip = (FeatureTipDialogFragment) fragments.findFragmentByTag("tip");
        tipView = tip.getDialog().findViewById(R.id.tip_lower_shade);
        assertEquals("New", ((TextView) tipView.findViewById(R.id.tip_title)).getText().toString());
        TextView gotIt = tipView.findViewById(R.id.dismiss_button);
        assertEquals("Got it", gotIt.getText().toString());
        gotIt.performClick();
        // It scales out, then closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(fragments.findFragmentByTag("tip"));

        NavigationItemAsset page = new NavigationItemAsset();
        // The overlay takes its content from the item's resource id; for id 1 the page is titled
        // "How to Study".
        page.setResourceId(1);
        DialogFragment overlay = WebPageDialogFragment.newInstance(page);
        overlay.show(fragments, "page");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("How to Study", ((TextView) overlay.getDialog().findViewById(R.id.title)).getText().toString());
        // The close button removes the overlay, so no fragment is left under "page".
        overlay.getDialog().findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragments.findFragmentByTag("page"));
    }
}
