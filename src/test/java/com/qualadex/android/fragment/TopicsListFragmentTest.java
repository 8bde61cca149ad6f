/*
 * Opens topic screens from seed navigation items and checks their rows, lock icons, search
 * filtering and what a tap starts. Screens open the way the app opens them:
 * FragmentFactory.setFragment starts an intent from a source activity, started asserts the
 * intent's target class, and Robolectric builds that activity from the intent. Inserting a
 * purchase receipt makes a locked topic owned. The static helpers are visible to the rest of the
 * package, and waitFor is public and imported by MonographsTest.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.AssetPagerActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Topics by category and the topic list on the seed: rows, locks, and what a tap opens. The
 * helpers serve the other study-screen tests of this package too.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsListFragmentTest {

    /**
     * The source activity for the screens the tests start; its shadow records the intents they
     * start.
     */
    private final Activity mFrom = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Returns the seed navigation item with the given id, or fails the test when there is none.
     */
    static NavigationItemAsset seedItem(int id) {
        for (NavigationItemAsset item : AssetHelper.loadNavigationItems(RuntimeEnvironment.getApplication().getContentResolver())) {
            if (item.getId() == id) {
                return item;
            }
        }
        throw new AssertionError("no item " + id);
    }

    /** The item the started screen got, after checking the screen. */
    static Intent started(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so successive calls read the
        // started intents in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static NavigationItemAsset itemOf(Intent intent) {
        return intent.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
    }

    /** Opens the item as the app does and returns the screen it started. */
    static ViewActivity open(Activity from, NavigationItemAsset item) {
        FragmentFactory.setFragment(from, item);
        return Robolectric.buildActivity(ViewActivity.class, started(from, ViewActivity.class)).setup().get();
    }

    /**
     * Polls the condition every 10 ms for up to 5 seconds, idling the main looper on each pass so
     * that results posted to it are delivered. A condition that is already true returns without
     * idling. After the deadline the condition is asserted once more, so one that is still false
     * fails the test.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The list rows' titles, once there are some. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            titles.add(title == null ? null : title.getText().toString());
        }
        return titles;
    }

    /**
     * The index in the titles list equals the child index, because rows reads the children in
     * order.
     */
    static View row(Activity activity, String title) {
        int index = rows(activity).indexOf(title);
        assertTrue(title, index >= 0);
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(index);
    }

    /**
     * Idles first so the pager's fragments are in the fragment manager, then returns the view of
     * the one whose key_index argument equals index.
     */
    static View page(AssetPagerActivity pager, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("key_index") == index) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + index);
    }

    @Test
    public void topicListLocksUnownedTopicsAndOpensTheTopicPager() {
        ViewActivity activity = open(mFrom, seedItem(11));
        // Seed item 11 lists four topics, in this order.
        assertEquals(Arrays.asList("Hand Hygiene", "Vital Signs", "Drug Interactions", "Fall Prevention"), rows(activity));
        // An owned topic hides its lock and an unowned one shows it.
        assertEquals(View.GONE, row(activity, "Vital Signs").findViewById(R.id.lock).getVisibility());
        assertEquals(View.VISIBLE, row(activity, "Drug Interactions").findViewById(R.id.lock).getVisibility());
        // The screen's own search bar (its stub's layout, a SearchView whose inner bar has that id).
        SearchView search = (SearchView) activity.findViewById(R.id.search_bar).getParent();
        // "hand" matches "Hand Hygiene" regardless of case. Clearing the query brings back all
        // four rows.
        search.setQuery("hand", false);
        waitFor(() -> rows(activity).equals(Arrays.asList("Hand Hygiene")));
        search.setQuery("", false);
        waitFor(() -> rows(activity).size() == 4);

        row(activity, "Drug Interactions").performClick();
        // The locked topic starts a ViewActivity whose item goes to upgrade.
        assertEquals("upgrade", itemOf(started(activity, ViewActivity.class)).getNavigationDestination());

        // The pager holds the owned standard topics and opens on the tapped one.
        row(activity, "Vital Signs").performClick();
        // The intent carries the topic list for the pager, ids 1, 2 and 6. The tapped Vital Signs
        // is at index 1, which becomes the pager's current index.
        Intent intent = started(activity, AssetPagerActivity.class);
        List<Integer> ids = new ArrayList<>();
        for (BaseAsset topic : intent.getBundleExtra("key_intent_extra").<BaseAsset>getParcelableArrayList("key_assets")) {
            ids.add(topic.getId());
        }
        assertEquals(Arrays.asList(1, 2, 6), ids);
        AssetPagerActivity pager = Robolectric.buildActivity(AssetPagerActivity.class, intent).setup().get();
        assertEquals(1, pager.getCurrentIndex());
        View page = page(pager, 1);
        TextView text = page.findViewById(R.id.text);
        // The page's text fills in asynchronously, so the test waits for content from its
        // subtopic.
        waitFor(() -> text.getText().toString().contains("Pulse"));
        assertEquals("Vital Signs", ((TextView) page.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anOwnedReferenceTopicOpensItsPageTitledWithItsName() {
        // A receipt for purchase order 2 makes Drug Interactions owned, so tapping it opens its
        // page instead of upgrade.
        ContentValues receipt = new ContentValues();
        receipt.put("purchase_order_id", 2);
        mFrom.getContentResolver().insert(DatabaseContract.buildTableUri("purchase_receipts"), receipt);
        ViewActivity activity = open(mFrom, seedItem(11));
        row(activity, "Drug Interactions").performClick();
        // The carried item goes through open again, the same way the list's own tap would be
        // followed through.
        ViewActivity topic = open(activity, itemOf(started(activity, ViewActivity.class)));
        assertEquals("Drug Interactions", String.valueOf(topic.getSupportActionBar().getTitle()));
    }

    @Test
    public void topicItemOpensTheTopicPage() {
        // Seed item 38 opens a single topic page, whose title arrives asynchronously.
        ViewActivity activity = open(mFrom, seedItem(38));
        TextView title = activity.findViewById(R.id.title);
        waitFor(() -> "Vital Signs".equals(title.getText().toString()));
        // The topic's linked content is listed under it.
        assertTrue(((TextView) activity.findViewById(R.id.subtext)).getText().toString().contains("How to Study"));
    }

    @Test
    public void topicCategoriesOpenTheChosenCategorysTopics() {
        // The category list shows a lock on Advanced Topics, which is not owned.
        ViewActivity activity = open(mFrom, seedItem(37));
        assertEquals(View.VISIBLE, row(activity, "Advanced Topics").findViewById(R.id.lock).getVisibility());
        row(activity, "Fundamentals").performClick();
        // Each level is opened from the item the previous tap carried: the category, then its
        // subcategory Safety, then Safety's one topic.
        ViewActivity subcategories = open(activity, itemOf(started(activity, ViewActivity.class)));
        assertEquals(Arrays.asList("Safety"), rows(subcategories));

        row(subcategories, "Safety").performClick();
        ViewActivity topics = open(subcategories, itemOf(started(subcategories, ViewActivity.class)));
        assertEquals(Arrays.asList("Fall Prevention"), rows(topics));
    }
}
