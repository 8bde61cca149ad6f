/*
 * Drives SearchReferenceActivity under Robolectric against a server that each test starts and
 * stops. It covers online results with a spelling suggestion, recent searches, the fallback to
 * local search when the server is down or no network is active, empty results, and how topic
 * categories are counted. Each test opens the screen through open, which hands the matching
 * navigation item to FragmentFactory on a bare launcher and takes the activity started next.
 * Queries are typed without submitting, and waitFor polls until the rows or the blank state reach
 * the expected shape, because results arrive asynchronously.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.fragment.MonographsTest.next;
import static com.qualadex.android.fragment.MonographsTest.row;
import static com.qualadex.android.fragment.MonographsTest.rows;
import static com.qualadex.android.fragment.TopicsListFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.loader.SearchOnlineLoader;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Reference search: online through the product's API, did-you-mean, the local search offline or
 * after a server failure, zero results and recent searches.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchReferenceActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // Started before any screen opens so online searches have a server to reach; one test
        // stops it early on purpose to force the local fallback.
        mServer = HomeStartTest.startServer();
        // Runs before every test; the topic-category test later reads this user back through
        // UserHelper.getActiveUser.
        UserUtils.restoreUserForAppReset(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Calls setFragment for each navigation item whose id matches; if no item has the id, nothing
     * is handed to FragmentFactory.
     */
    private SearchReferenceActivity open(int itemId) {
        // This activity exists only as a starting point for the search screen; setup takes it
        // through its lifecycle first.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        for (NavigationItemAsset item : AssetHelper.loadNavigationItems(mContext.getContentResolver())) {
            if (item.getId() == itemId) {
                FragmentFactory.setFragment(launcher, item);
            }
        }
        return (SearchReferenceActivity) next(launcher);
    }

    /**
     * Passing false only changes the text without submitting; the screen searches on text change,
     * as the tests' waits rely on.
     */
    private static void type(Activity activity, String query) {
        ((SearchView) activity.findViewById(R.id.search)).setQuery(query, false);
    }

    private static NavigationItemAsset openedItem(Activity activity) {
        // getNextStartedActivity consumes the intent it returns, so each call reads the next
        // activity the screen started; the item sits inside the "key_intent_extra" bundle.
        return shadowOf(activity).getNextStartedActivity().getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The shown view with this text, or null. */
    private static View find(View view, String text) {
        // A hidden view prunes its whole subtree, so text inside anything gone or invisible is
        // never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Needs exact equality with the displayed text, not containment.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Depth-first in child order, so the first match wins; for a view that is not a group the
        // loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void onlineSearchWithDidYouMeanResultTapAndRecentSearches() {
        // Navigation item 46 searches drugs and categories; item 47, opened later, searches
        // topics.
        SearchReferenceActivity search = open(46);
        type(search, "lopressor ace hypertenson");
        // Three rows: a header with the result count plus the two results. The misspelt last word
        // is what produces the suggestion.
        waitFor(() -> rows(search).size() == 3);
        // The server's order: the trade name outranks a word of the description.
        assertEquals("[2 results, Metoprolol, Lisinopril]", rows(search).toString());
        // Online results keep the offline banner hidden.
        assertFalse(shown(search, R.id.offline_search));
        assertEquals("Did you mean lopressor ace hypertension?", text(search, R.id.suggestion));
        // Tapping the suggestion puts the corrected text into the search box.
        search.findViewById(R.id.suggestion).performClick();
        assertEquals("lopressor ace hypertension", ((SearchView) search.findViewById(R.id.search)).getQuery().toString());

        // A result opens its monograph and becomes a recent search, shown once the query is cleared.
        type(search, "metoprolol");
        // Two rows: the count header and Metoprolol.
        waitFor(() -> rows(search).size() == 2);
        row(search, "Metoprolol").performClick();
        // The opened item carries the tapped result's resource id.
        assertEquals(2, openedItem(search).getResourceId());
        type(search, "");
        // An empty query shows the holder; because a recent search now exists, its inner blank
        // state stays hidden.
        waitFor(() -> shown(search, R.id.blank_state_holder));
        assertFalse(shown(search, R.id.blank_state));
        RecyclerView recent = search.findViewById(R.id.recent_searches);
        // The list is measured and laid out by hand so it creates child rows for getChildAt;
        // without this it has no children.
        recent.measure(0, 0);
        recent.layout(0, 0, 480, 800);
        assertEquals("Metoprolol", ((TextView) recent.getChildAt(0).findViewById(R.id.title)).getText().toString());
        recent.getChildAt(0).performClick();
        // Opening a recent search leads back to the monograph destination.
        assertEquals("monograph", openedItem(search).getNavigationDestination());

        // Clearing the recent list brings back the blank state with its default title.
        search.findViewById(R.id.clear_recent_searches).performClick();
        assertTrue(shown(search, R.id.blank_state));
        assertEquals("Search Qualadex Nursing", text(search, R.id.blank_state_title));
    }

    @Test
    public void serverFailureShowsTheSnackbarAndSearchesLocally() {
        // Stopping the server before the screen opens makes the online search fail, so the screen
        // falls back to its local search.
        mServer.stop();
        SearchReferenceActivity search = open(46);
        type(search, "lisin");
        waitFor(() -> rows(search).size() == 2);
        // The local search still finds Lisinopril from the partial word, with the same count
        // header.
        assertEquals("[1 result, Lisinopril]", rows(search).toString());
        assertTrue(shown(search, R.id.offline_search));
        // The snackbar's message and its action are found by their text anywhere in the window,
        // not by id.
        View contactUs = find(search.getWindow().getDecorView(), mContext.getString(R.string.contact_us));
        assertTrue(find(search.getWindow().getDecorView(), mContext.getString(R.string.online_search_unavailable)) != null);
        contactUs.performClick();
        // Contact us starts an ACTION_SENDTO intent.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(search).getNextStartedActivity().getAction());
    }

    @Test
    public void offlineSearchFindsLocalDrugsCategoriesAndTopicsOrNothing() {
        // With no active network the screen searches locally from the start, and the offline
        // banner shows.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SearchReferenceActivity search = open(46);
        type(search, "cardio");
        waitFor(() -> rows(search).size() == 2);
        assertEquals("[1 result, Cardiovascular Agents]", rows(search).toString());
        assertTrue(shown(search, R.id.offline_search));
        // A query with no local match replaces the rows with the blank state and the no-results
        // title.
        type(search, "zzzz");
        waitFor(() -> shown(search, R.id.blank_state_holder));
        assertEquals(mContext.getString(R.string.no_results_found), text(search, R.id.blank_state_title));

        // Item 47 runs the same local path over topics.
        SearchReferenceActivity topics = open(47);
        type(topics, "vital");
        waitFor(() -> rows(topics).size() == 2);
        assertEquals("[1 result, Vital Signs]", rows(topics).toString());
    }

    @Test
    public void aFoundTopicCategoryCountsTheTopicsOfAllItsSubcategories() {
        // Fundamentals (topics 1 and 2, and Safety with topic 6) gets 70 more subcategories; topic 3 sits in the last.
        for (int id = 1001; id <= 1070; id++) {
            // Each row has type 5 and parent 50, which makes it a subcategory of Fundamentals.
            // Position follows the id, so 1070 sorts last.
            ContentValues category = new ContentValues();
            category.put("id", id);
            category.put("category_type_id", 5);
            category.put("parent_id", 50);
            category.put("position", id);
            category.put("name", "Part " + id);
            mContext.getContentResolver().insert(DatabaseContract.buildTableUri("categories"), category);
        }
        // Topic 3 is linked only to category 1070, so it is counted only if the loader walks all
        // 70 new subcategories.
        ContentValues association = new ContentValues();
        association.put("category_id", 1070);
        association.put("associable_type", "topic");
        association.put("associable_id", 3);
        mContext.getContentResolver().insert(DatabaseContract.buildTableUri("product_associations"), association);
        NavigationItemAsset topics = new NavigationItemAsset();
        // This destination selects the topic search in the loader.
        topics.setNavigationDestination("interal_search_reference_topics");

        // loadInBackground runs synchronously on the test thread here, with no LoaderManager
        // involved.
        SearchOnlineLoader.SearchResults results = new SearchOnlineLoader(mContext, topics,
                AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext)), "fundamentals").loadInBackground();

        // Fundamentals is expected to be the last listable in the results.
        CategoryInfo fundamentals = (CategoryInfo) results.listables.get(results.listables.size() - 1);
        assertEquals("Fundamentals", fundamentals.getAssetAsCategory().getName());
        // 4 comes from topics 1 and 2, topic 6 through Safety, and topic 3 through Part 1070. A
        // count that stopped short of the last subcategory would give 3.
        assertEquals(4, fundamentals.unansweredTotal);
    }
}
