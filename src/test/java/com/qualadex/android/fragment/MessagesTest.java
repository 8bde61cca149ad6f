/*
 * Robolectric test of the "messages" stream, backed by the messaging part of a StandInServer.
 * setUp posts three messages, points "server_root" at the server, registers Picasso's provider and
 * builds a bare activity from which every screen is started. The test opens the stream, reads the
 * rows as the texts of the list's attached children, and compares them as a list string. It then
 * follows a text message and a link message, and drives the swipe callback twice: once undone
 * through the snackbar, once left to time out. Because answers come on another thread, each check
 * sleeps and idles the main looper in a loop.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.stub.StandInServer;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The message stream ("messages") against the messaging stand-in: list, open, link, swipe-delete
 * with undo.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    /**
     * Origin of every FragmentFactory call; the clicks later in the test also expect their started
     * intents to be recorded on this activity's shadow.
     */
    private Activity mFrom;

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("server_root", mServer.getRoot()).commit();
        // Registers Picasso's provider under the app's authority so that Picasso can be
        // initialised inside the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.qualadex.android.com.squareup.picasso");
        // Three posts of three types; the expected rows show that the "fake_call" message, "Not
        // shown", is left out of the stream.
        post("text_message", "Welcome", null);
        post("fake_call", "Not shown", null);
        post("link_message", "See the plans", "https://app.example/open?destination=upgrade");
        mFrom = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * The text wraps the title in a paragraph, so "Welcome" gets the body "<p>Welcome text</p>"; a
     * null contentUrl makes org.json's put drop the "content_url" key.
     */
    private void post(String type, String title, String contentUrl) throws Exception {
        mServer.getMessaging().postMessage(new JSONObject().put("type", type).put("title", title)
                .put("text", "<p>" + title + " text</p>").put("content_url", contentUrl));
    }

    /** Opens the item and returns the started screen's activity controller. */
    private ActivityController<ViewActivity> open(NavigationItemAsset item) {
        // Returns the controller rather than the activity so the test can later pause and resume
        // the stream.
        FragmentFactory.setFragment(mFrom, item);
        Intent intent = shadowOf(mFrom).getNextStartedActivity();
        return Robolectric.buildActivity(ViewActivity.class, intent).setup();
    }

    /** Runs the main looper until the list shows the rows (the SDK answers on its own thread). */
    private static void waitFor(RecyclerView list, String rows) throws InterruptedException {
        // Up to 200 rounds: sleep first so the other thread can answer, then idle so posted
        // updates reach the list; the final assert reports the last rows seen on timeout.
        for (int i = 0; i < 200 && !rows.equals(rows(list).toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, rows(list).toString());
    }

    /**
     * Only attached children are read, so rows scrolled out of view are missing. A row with
     * title_header (the count row, e.g. "2 notifications") gives that text, and any other row
     * gives title_text_view.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title_header);
            rows.add((text != null ? text : (TextView) list.getChildAt(i).findViewById(R.id.title_text_view)).getText().toString());
        }
        return rows;
    }

    @Test
    public void streamListsOpensAndDeletesWithUndo() throws Exception {
        // Opens the first navigation item of type "messages" from the content resolver.
        ActivityController<ViewActivity> stream = open(AssetHelper.loadNavigationItems(mContext.getContentResolver(), "messages").get(0));
        RecyclerView list = stream.get().findViewById(R.id.recycler_view);
        // A count header, then the two listed messages in posting order.
        waitFor(list, "[2 notifications, Welcome, See the plans]");

        // A text message opens in the single-message screen.
        list.getChildAt(1).findViewById(R.id.card_view).performClick();
        // Child 1 is "Welcome", because child 0 is the header.
        Intent open = shadowOf(mFrom).getNextStartedActivity();
        // The item is a parcelable nested inside the "key_intent_extra" bundle.
        NavigationItemAsset single = open.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
        assertEquals("internal_carnival_message", single.getNavigationDestination());
        ViewActivity message = Robolectric.buildActivity(ViewActivity.class, open).setup().get();
        // Idling lets the message screen hand its HTML to the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        View web = message.findViewById(R.id.content_web_view);
        assertTrue(shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data.contains("Welcome text"));

        // A link message opens its destination.
        list.getChildAt(2).findViewById(R.id.card_view).performClick();
        // Child 2, "See the plans", carries destination=upgrade in its content_url, and the
        // started item's destination is "upgrade".
        NavigationItemAsset link = shadowOf(mFrom).getNextStartedActivity().getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
        assertEquals("upgrade", link.getNavigationDestination());

        // Swiped away, undone: back; swiped away again, the snackbar times out: deleted on the server too.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");
        // The ItemTouchHelper is the list's first item decoration; its callback is fetched by
        // reflection and called directly in place of a touch gesture.
        swipe.onSwiped(list.getChildViewHolder(list.getChildAt(1)), ItemTouchHelper.START);
        // The row goes at once, and the count drops from 2 to 1.
        waitFor(list, "[1 notification, See the plans]");
        // The snackbar's action button is the undo; clicking it brings back the row and the count.
        stream.get().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(list, "[2 notifications, Welcome, See the plans]");
        swipe.onSwiped(list.getChildViewHolder(list.getChildAt(1)), ItemTouchHelper.START);
        // Moving the main looper clock on by 5 seconds lets the snackbar's timeout pass without an
        // undo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Reopened (resumed) once the server has it deleted, the stream shows it gone.
        for (int i = 0; i < 100 && !"[1 notification, See the plans]".equals(rows(list).toString()); i++) {
            // Each pause and resume makes the stream reload; up to 100 rounds until the server's
            // deletion shows.
            stream.pause().resume();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[1 notification, See the plans]", rows(list).toString());
    }
}
