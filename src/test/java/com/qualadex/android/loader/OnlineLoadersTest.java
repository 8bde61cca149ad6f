/*
 * Runs the online search and discussion loaders against a StandInServer that is started before
 * each test and stopped after it. setUp also restores the user, and search loads that active user
 * to pass to SearchOnlineLoader. Each test calls loadInBackground directly on the test thread and
 * checks what the loader built from the server's answers, or from its failure to answer.
 */
package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.activity.HomeStartTest;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.MonographAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The loaders that ask the product's API, against the stand-in server holding the seed content.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineLoadersTest {

    private StandInServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Started in setUp and stopped in tearDown, so a test can stop it early to simulate an
        // unreachable server.
        mServer = HomeStartTest.startServer();
        mContext = RuntimeEnvironment.getApplication();
        UserUtils.restoreUserForAppReset(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Wraps the query in a navigation item whose destination names the reference monographs
     * search, and pairs it with the active user loaded from the provider; the loader then runs
     * synchronously on the calling thread.
     */
    private SearchOnlineLoader.SearchResults search(String query) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("internal_search_reference_monographs");
        return new SearchOnlineLoader(mContext, item, AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext)), query).loadInBackground();
    }

    @Test
    public void onlineSearchKeepsTheServersOrderAndItsSuggestion() {
        // A trade name outranks a word of the description; the misspelt word gets a suggestion.
        SearchOnlineLoader.SearchResults results = search("lopressor ace hypertenson");

        assertTrue(results.success);
        ArrayList<String> names = new ArrayList<>();
        // Each listable is cast to MonographAsset, so a result of any other type makes the test
        // fail with a ClassCastException rather than a mismatch.
        results.listables.forEach(listable -> names.add(((MonographAsset) listable).getGenericName()));
        assertEquals("[Metoprolol, Lisinopril]", names.toString());
        // Only the misspelt word is replaced; the words already spelt right are kept as typed.
        assertEquals("lopressor ace hypertension", results.suggestion);
    }

    @Test
    public void onlineSearchFailsWithoutTheServer() {
        // Stopped before the search, so the loader's request has no server to reach.
        mServer.stop();

        SearchOnlineLoader.SearchResults results = search("lisinopril");

        assertFalse(results.success);
        // The failed search still gives an empty list rather than null, so callers can iterate the
        // result without a check.
        assertTrue(results.listables.isEmpty());
    }

    @Test
    public void discussionThreadOfAFlashcard() {
        // Posts as user 1 through the server's product API: a top-level discussion on flashcard 1,
        // a reply that points to it by parent_id, and a discussion on flashcard 2 that the loader
        // must leave out.
        String first = mServer.getProductApi().post("discussions", "{\"resource_type\":\"flashcard\",\"resource_id\":1,\"body\":\"Why?\"}", "1").get("id").getAsString();
        mServer.getProductApi().post("discussions", "{\"parent_id\":" + first + ",\"body\":\"Because.\"}", "1");
        mServer.getProductApi().post("discussions", "{\"resource_type\":\"flashcard\",\"resource_id\":2,\"body\":\"Other card\"}", "1");
        FlashcardAsset flashcard = new FlashcardAsset();
        flashcard.setId(1);

        // Only the id is set on the flashcard, which is all the loader needs to fetch its thread.
        ArrayList<DiscussionAsset> thread = new DiscussionLoader(mContext, flashcard).loadInBackground();

        assertEquals(1, thread.size());
        assertTrue(thread.get(0).isTopLevel);
        assertEquals(first, String.valueOf(thread.get(0).getId()));
        // The reply is nested under its parent rather than listed beside it, which is why the
        // thread has a single entry.
        assertEquals(1, thread.get(0).replies.size());
    }
}
