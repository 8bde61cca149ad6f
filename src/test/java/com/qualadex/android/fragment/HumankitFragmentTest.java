/*
 * Robolectric tests that open HumankitActivity the way navigation does, through FragmentFactory
 * from a bare activity with an "attachment" item, and check which of its views show in two cases.
 * Each setUp starts a StandInServer, writes its root under the "server_root" default preference
 * and clears HumankitHelper's static sInstance; tearDown stops the server. The first test polls
 * until the key check has settled, and the second polls until the screen has registered a network
 * callback. Both polls idle the main looper between short sleeps, because the results arrive from
 * other threads.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.loader.app.LoaderManager;

import com.pelrivo.humansdk.HumanMind;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.HumankitHelper;
import com.qualadex.android.R;
import com.qualadex.android.activity.HumankitActivity;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The 3-D viewer opened for the seed's 3-D attachment (3): the SDK's key check goes to the
 * stand-in key service, which refuses it, so no model is ever loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class HumankitFragmentTest {

    /**
     * Application context; both the default preferences and the "HumanPreferences" file are read
     * and written through it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so tearDown must stop each one.
        mServer = new StandInServer(0).start();
        // commit() writes synchronously, so the root is stored before any screen opens.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("server_root", mServer.getRoot()).commit();
        // A fresh start: an earlier test's helper would keep its own key check.
        ReflectionHelpers.setStaticField(HumankitHelper.class, "sInstance", null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Returns the screen built from the intent that FragmentFactory recorded on the home activity,
     * so HumankitActivity receives the same extras it would get in the app; the assert fails early
     * if another screen was started.
     */
    private HumankitActivity open() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("attachment");
        item.setResourceId(3);
        FragmentFactory.setFragment(home, item);
        // getNextStartedActivity pops the recorded intent; a null here would fail on getComponent
        // below.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HumankitActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HumankitActivity.class, intent).setup().get();
    }

    /**
     * findViewById returns null for an id the layout lacks, so a wrong id fails with a
     * NullPointerException rather than an assertion.
     */
    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void theRefusedKeyCheckLeavesTheScreenLoading() throws Exception {
        // Straight after setup, before any key-check reply, the loading view is shown.
        HumankitActivity screen = open();
        assertEquals(View.VISIBLE, visibility(screen, R.id.loading_view));
        // The loaders of the fragment held in R.id.container are the ones polled below.
        LoaderManager loaders = LoaderManager.getInstance(screen.getSupportFragmentManager().findFragmentById(R.id.container));
        // Up to 500 rounds of 20 ms, stopping early once no loader runs and AUTH_STATUS is no
        // longer 0, the default getInt returns while the key is unset.
        for (int i = 0; i < 500 && (loaders.hasRunningLoaders()
                || mContext.getSharedPreferences("HumanPreferences", 0).getInt("AUTH_STATUS", 0) == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The key service refused (403); HumanBody.load then calls onInvalidSDK, which changes no view.
        assertEquals(403, mContext.getSharedPreferences("HumanPreferences", 0).getInt("AUTH_STATUS", 0));
        // The refusal leaves HumanMind.authenticated at 0.
        assertEquals(0, HumanMind.authenticated);
        // A null last URL shows that the WebView was never asked to load a page.
        assertNull(shadowOf((android.webkit.WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(screen, R.id.loading_view));
        assertEquals(View.GONE, visibility(screen, R.id.message_error));
        assertEquals(View.GONE, visibility(screen, R.id.offline_holder));

        // The close button works even while loading, and it finishes the activity.
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void offlineTheScreenWaitsForTheNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info set, the shadow reports the device as offline before the
        // screen opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HumankitActivity screen = open();
        // An empty callback list means the screen has not yet started waiting; up to 500 rounds of
        // 20 ms.
        for (int i = 0; i < 500 && shadowOf(connectivity).getNetworkCallbacks().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Offline, the offline holder takes the place of the loading view.
        assertEquals(View.VISIBLE, visibility(screen, R.id.offline_holder));
        assertEquals(View.GONE, visibility(screen, R.id.loading_view));
        assertEquals(View.GONE, visibility(screen, R.id.message_error));
    }
}
