/*
 * Checks that FragmentFactory routes each navigation destination to its screen. setFragment starts
 * an Activity, and open reads back the started intent and the NavigationItemAsset passed in its
 * bundle. newFragment then turns that item into the fragment the screen would show.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qualadex.android.activity.AssetPagerActivity;
import com.qualadex.android.activity.HumankitActivity;
import com.qualadex.android.activity.PlayerActivity;
import com.qualadex.android.activity.SearchReferenceActivity;
import com.qualadex.android.activity.SearchTabActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.fragment.CarnivalMessageStreamFragment;
import com.qualadex.android.fragment.HumankitFragment;
import com.qualadex.android.fragment.MonographFragment;
import com.qualadex.android.fragment.SubscriptionFragment;
import com.qualadex.android.fragment.TopicsListFragment;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FragmentFactoryTest {

    private Activity mActivity;

    @Before
    public void setUp() {
        // A bare Activity, so setFragment can start screens and Robolectric records them in order.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static NavigationItemAsset item(String destination, int resourceId) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        return item;
    }

    /** Opens the item and returns the item the started screen got. */
    private NavigationItemAsset open(NavigationItemAsset item, Class<?> screen) {
        FragmentFactory.setFragment(mActivity, item);
        // Takes the oldest started intent not yet read, so each open checks the screen started by
        // its own setFragment.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // An intent without the key_intent_extra bundle gives null here rather than failing.
        return intent.getBundleExtra("key_intent_extra") == null ? null
                : intent.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
    }

    @Test
    public void destinationsOpenTheirScreens() {
        // The search destination reaches SearchTabActivity rewritten as internal_search_tabs.
        assertEquals("internal_search_tabs", open(item("search", 0), SearchTabActivity.class).getNavigationDestination());
        // The test uses this exact spelling as the destination; the item that reaches the screen
        // must then yield a topics list fragment.
        NavigationItemAsset topics = open(item("interal_search_reference_topics", 5), SearchReferenceActivity.class);
        assertTrue(FragmentFactory.newFragment(mActivity, topics) instanceof TopicsListFragment);
        NavigationItemAsset monograph = open(item("monograph", 1), ViewActivity.class);
        assertTrue(FragmentFactory.newFragment(mActivity, monograph) instanceof MonographFragment);
        // messages goes straight to newFragment, with no screen started.
        assertTrue(FragmentFactory.newFragment(mActivity, item("messages", 0)) instanceof CarnivalMessageStreamFragment);
        assertTrue(FragmentFactory.newFragment(mActivity, open(item("upgrade", 0), ViewActivity.class)) instanceof SubscriptionFragment);
        // The seed's attachment 1 is a video: it plays; 3 is a 3-D model: the viewer shows it.
        open(item("attachment", 1), PlayerActivity.class);
        assertTrue(FragmentFactory.newFragment(mActivity, open(item("attachment", 3), HumankitActivity.class)) instanceof HumankitFragment);

        // The three-argument setFragment passes an asset list, and even an empty one must open the
        // pager.
        FragmentFactory.setFragment(mActivity, item("flashcards", 1), new ArrayList<BaseAsset>());
        assertEquals(AssetPagerActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // A category picked in a category list opens its flashcards in the pager.
        NavigationItemAsset category = item("flashcard_categories", 1);
        // The extra int 11 is the picked category, for which the started pager must carry two
        // assets.
        category.setExtraInts(new int[]{11});
        FragmentFactory.setFragment(mActivity, category);
        Intent pager = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AssetPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(2, pager.getBundleExtra("key_intent_extra").getParcelableArrayList("key_assets").size());

        // An unknown destination must start nothing, so no further intent is queued.
        FragmentFactory.setFragment(mActivity, item("no_such_place", 0));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
