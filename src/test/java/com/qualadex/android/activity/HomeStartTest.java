/*
 * Exercises the app start against a local StandInServer. setUp starts the server, and tearDown
 * stops it after every test. startServer loads the seed content, writes the server root into
 * default preferences and registers PicassoProvider. launch runs SplashActivity until it starts
 * the next activity, and home builds HomeActivity directly with chosen SplashLoaderResults.
 * startServer and launch are static and are also called from MediaTest, so they must work without
 * this class's setUp. The tests cover the owned tabs, the offline dialog and preferred plan popup,
 * deep links, tabs hidden by an Apptimize variable, the brand art layout, and back navigation.
 */
package com.qualadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.apptimize.Apptimize;
import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.R;
import com.qualadex.android.SplashLoaderResults;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.fragment.PreferredSubscriptionFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.stub.StandInServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The start: launcher, splash loader, home screen and what it does with the loader's results.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    private StandInServer mServer;
    private Context mContext;
    /**
     * Set only by home, so that a test can pause and resume the same controller later.
     */
    private ActivityController<HomeActivity> mHome;

    @Before
    public void setUp() throws Exception {
        mServer = startServer();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Starts the stand-in server with the seed content and user, and points the app at it. */
    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer(0).start();
        // The server knows the seed's content and user, as the app's own start gives it.
        server.getProductApi().load(Paths.get("src/main/assets/content.json"));
        // commit, not apply, writes the root synchronously, so it is stored before this method
        // returns and before the launch that follows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(StandInServer.SETTING_SERVER_ROOT, server.getRoot()).commit();
        // Registers PicassoProvider under the given authority so Picasso has its provider during
        // the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.qualadex.android.com.squareup.picasso");
        return server;
    }

    static Intent launch() throws InterruptedException {
        // A plain launch with no data, which is a normal start.
        return launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /** Starts the launcher and runs it (the loader waits at least 2 s) until it opens the next screen. */
    static Intent launch(Intent intent) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Polls for up to 40 s, idling the main looper every 20 ms, because the loader takes at
        // least 2 s. If time runs out, next stays null.
        long end = System.currentTimeMillis() + 40000;
        Intent next;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Once the next screen has started, the splash must be finishing.
        assertTrue(splash.isFinishing());
        return next;
    }

    static List<String> tabNames(HomeActivity home) {
        TabLayout tabLayout = home.findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Names come from each tab's NavigationItemAsset tag, not from the text shown on the
            // tab.
            names.add(((NavigationItemAsset) tabLayout.getTabAt(i).getTag()).getName());
        }
        return names;
    }

    /**
     * Mimics the splash handoff: a key_intent_extra bundle holding a landing NavigationItemAsset
     * and the given results. Idling afterwards lets posted work run before the caller asserts.
     */
    private HomeActivity home(SplashLoaderResults results) {
        NavigationItemAsset landing = new NavigationItemAsset();
        landing.setNavigationDestination("internal_landing");
        Bundle extras = new Bundle();
        extras.putParcelable("key_navigation_item_asset", landing);
        extras.putParcelable(HomeActivity.ARGS_LOADER_RESULTS, results);
        Intent intent = new Intent(mContext, HomeActivity.class).putExtra("key_intent_extra", extras);
        mHome = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mHome.get();
    }

    @Test
    public void launcherEndsOnHomeWithTheOwnedTabs() throws Exception {
        Intent next = launch();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The free order owns the whole tabbed_nav group; without a paid receipt the upgrade tab stays.
        assertEquals(Arrays.asList("Home", "Flashcards", "Drugs", "Search", "Messages", "Upgrade"), tabNames(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tab_layout).getVisibility());
        // The user states were just downloaded from the server: no offline dialog.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.class.getSimpleName()));
    }

    @Test
    public void theLauncherEndsOnHomeWhenAUserCertificationsCertificationIsNotOnTheDevice() throws Exception {
        // User certification 4 refers to certification 9, which the device lacks; the launch must
        // still end on HomeActivity.
        mServer.getProductApi().post("user_certifications", "[{\"id\":4,\"certification_id\":9,\"user_certification_state\":2}]", "1");
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void afterTheSplashTheOfflineDialogAndThePreferredPlanShow() {
        // Half of all instances have an odd hash code.
        SplashLoaderResults results = new SplashLoaderResults() {
            @Override
            public int hashCode() {
                return 1;
            }
        };
        // With both flags set, home must show the offline dialog and open the upgrade popup.
        results.requiresOnlineConnection = true;
        results.showUpgrade = true;
        HomeActivity home = home(results);
        // The platform refuses extras that claim file descriptors.
        assertFalse(home.getIntent().getBundleExtra("key_intent_extra").hasFileDescriptors());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.class.getSimpleName()));

        // The popup opens the preferred purchase order and records that it was viewed. Building
        // that intent into ViewActivity must show PreferredSubscriptionFragment in the container.
        Intent upgrade = shadowOf(home).getNextStartedActivity();
        NavigationItemAsset item = upgrade.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
        assertEquals("purchase_order", item.getNavigationDestination());
        assertEquals(SubscriptionHelper.getPreferredPurchaseOrderAsset(mContext).getId(), item.getResourceId());
        assertTrue(UserHelper.hasViewedUpgradeScreenPopup(mContext));
        ViewActivity screen = Robolectric.buildActivity(ViewActivity.class, upgrade).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PreferredSubscriptionFragment);
    }

    @Test
    public void aDeepLinkOpensItsScreenOverHome() throws Exception {
        // The query gives the destination and name; launch carries the link through the splash to
        // home.
        Intent link = new Intent(mContext, SplashActivity.class).setData(Uri.parse("qualadex://open?destination=messages&name=Inbox"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch(link)).setup().get();
        // From the second session on, the preferred plan may open first.
        Intent screen = shadowOf(home).getNextStartedActivity();
        NavigationItemAsset item = screen.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
        // Skips one purchase_order screen if it was started first.
        if ("purchase_order".equals(item.getNavigationDestination())) {
            screen = shadowOf(home).getNextStartedActivity();
            item = screen.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
        }
        assertEquals(ViewActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("messages", item.getNavigationDestination());
    }

    @Test
    public void theAppBarStaysAfterTheMessagesTab() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch()).setup().get();
        TabLayout tabLayout = home.findViewById(R.id.tab_layout);
        // Messages sits beside the Upgrade tab, whose page the pager builds with it.
        tabLayout.getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        tabLayout.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.app_bar_layout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h800dp")
    public void theBrandArtAndWholeTabTitlesShow() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch()).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.partner_logo).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.content_logo).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.brand_logo).getVisibility());
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        ArrayList<View> found = new ArrayList<>();
        // The toolbar's title view is found by searching for its title text.
        toolbar.findViewsWithText(found, toolbar.getTitle(), View.FIND_VIEWS_WITH_TEXT);
        TextView toolbarTitle = (TextView) found.get(0);
        // The failure message shows the title's width; zero ellipsized characters on the first
        // layout line means the title shows whole.
        assertEquals(toolbarTitle.getWidth() + " px", 0, toolbarTitle.getLayout().getEllipsisCount(0));
        TabLayout tabLayout = home.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView title = tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tab_title);
            // Each custom tab title's measured text must fit within its view's width.
            assertTrue(title.getText().toString(), title.getPaint().measureText(title.getText().toString()) <= title.getWidth());
        }
    }

    @Test
    public void aTabTapOpensItsScreenOnceAfterTheTabsChange() {
        HomeActivity home = home(new SplashLoaderResults());
        // Hiding navigation item 3 removes the Drugs tab once pause and resume let home read the
        // new variable.
        Apptimize.setVariables(Collections.singletonMap("hidden_navigation_item_ids", "3"));
        try {
            mHome.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("Home", "Flashcards", "Search", "Messages", "Upgrade"), tabNames(home));
            ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
            // Tab 2 is now Search. Selecting it starts SearchTabActivity, and the second check
            // proves nothing else was started after it.
            assertEquals(SearchTabActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(home).getNextStartedActivity());
        } finally {
            // Clearing in finally keeps the hidden item from reaching later tests.
            Apptimize.setVariables(Collections.emptyMap());
        }
    }

    @Test
    public void backGoesToTheFirstTabThenOut() {
        HomeActivity home = home(new SplashLoaderResults());
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        assertEquals(1, home.getCurrentIndex());

        // The first back press returns to tab 0 without finishing; the second finishes home.
        home.onBackPressed();
        assertEquals(0, home.getCurrentIndex());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
