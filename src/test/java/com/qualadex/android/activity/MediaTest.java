/*
 * Tests the media library screens and PlayerActivity on seed data. openList registers
 * PicassoProvider and opens the first navigation item of a destination through FragmentFactory.
 * show then builds the started ViewActivity and waits for its RecyclerView rows, and rows and
 * rowText read each row's title whatever its layout. Player checks read analytics: events waits
 * for the Analytics executor to reach a no-op task before reading Localytics' tagged events. Two
 * tests start a StandInServer and use HomeStartTest.launch with deep links to check ownership from
 * a server receipt. The tall screen qualifier lets all rows be laid out, since getChildCount
 * counts only laid-out children.
 */
package com.qualadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.localytics.android.Localytics;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.stub.StandInServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The media library (destination "attachments") and the audio/video playlist it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h2000dp")
public class MediaTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Opens the seed's item of the destination and returns its list once the rows are in. */
    private RecyclerView openList(Activity from, String destination) throws InterruptedException {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.qualadex.android.com.squareup.picasso");
        // get(0) needs the seed to hold at least one item for the destination.
        FragmentFactory.setFragment(from, AssetHelper.loadNavigationItems(mContext.getContentResolver(), destination).get(0));
        return show(shadowOf(from).getNextStartedActivity());
    }

    private static RecyclerView show(Intent intent) throws InterruptedException {
        ViewActivity screen = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Rows load after setup, so this polls up to 100 × 50 ms, about 5 s. If no rows arrive,
        // the empty list is returned and the caller's assertions fail.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(rowText(list.getChildAt(i)));
        }
        return rows;
    }

    private static String rowText(View row) {
        // Rows use one of three text ids, tried in this order.
        TextView text = row.findViewById(R.id.media_title) != null ? row.findViewById(R.id.media_title)
                : row.findViewById(R.id.section) != null ? row.findViewById(R.id.section) : row.findViewById(R.id.title);
        return text.getText().toString();
    }

    /** The analytics events tagged so far (tasks run in order, so waiting for one more waits for them). */
    private static List<Localytics.Event> events() throws Exception {
        // get throws TimeoutException if the executor has not run the no-op task within 20 s.
        FutureTask<Void> done = new FutureTask<>(() -> { }, null);
        Analytics.getInstance().getExecutor().execute(done);
        done.get(20, TimeUnit.SECONDS);
        return Localytics.getTaggedEvents();
    }

    @Test
    public void libraryListsOwnedMediaThenLockedByPlanAndTapsPlayOrUpgrade() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = openList(home, "attachments");
        // Owned first; then the lowest plan that unlocks the rest, each once.
        assertEquals("[Heart Sounds Video, Breath Sounds Audio, The Heart, Premium Monthly, Lung Sounds (coming soon), Pharmacology Podcast]",
                rows(list).toString());

        // A locked row not yet uploaded does nothing; a locked one opens the upgrade screen for its plan.
        list.getChildAt(4).performClick();
        // Row 4, "Lung Sounds (coming soon)", starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        // Row 5, the podcast, is locked behind order 2, so the upgrade screen opens for that
        // order. The start is read from the application's shadow.
        list.getChildAt(5).performClick();
        NavigationItemAsset upgrade = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
        assertEquals("purchase_order", upgrade.getNavigationDestination());
        assertEquals(2, upgrade.getResourceId());

        // An owned row plays the owned audio and video as a playlist, from the tapped one.
        list.getChildAt(1).performClick();
        // Tapping row 1 gives a playlist of the two owned tracks. The tapped one sits at index 1,
        // and that index is passed as getExtraInt.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        ArrayList<AttachmentAsset> playlist = play.getBundleExtra("key_intent_extra").getParcelableArrayList("key_assets");
        assertEquals(2, playlist.size());
        assertEquals("Breath Sounds Audio", playlist.get(1).getName());
        assertEquals(1, ((NavigationItemAsset) play.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset")).getExtraInt());
    }

    @Test
    public void aPickedMediaCategoryListsItsMedia() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView categories = openList(home, "attachment_categories");
        // The first category row is "Video Lessons"; tapping it lists that category's media in the
        // same owned-then-locked order.
        assertEquals("Video Lessons", rowText(categories.getChildAt(0)));
        categories.getChildAt(0).performClick();
        RecyclerView media = show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("[Heart Sounds Video, Breath Sounds Audio, Premium Monthly, Lung Sounds (coming soon)]", rows(media).toString());
    }

    /** The track events as "name av_id av_autoplay". */
    private static List<String> trackEvents() throws Exception {
        List<String> tagged = new ArrayList<>();
        for (Localytics.Event event : events()) {
            // Only names ending in av_track are kept. Attributes are appended as they are, so a
            // missing one prints null.
            if (event.name.endsWith("av_track")) {
                tagged.add(event.name + " " + event.attributes.get("av_id") + " " + event.attributes.get("av_autoplay"));
            }
        }
        return tagged;
    }

    @Test
    public void playerPlaysFromTheTappedTrackTracksItsEventsAndShowsANotification() throws Exception {
        RecyclerView list = openList(Robolectric.buildActivity(Activity.class).setup().get(), "attachments");
        list.getChildAt(0).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The controller is kept so the test can run pause, stop and destroy at the end.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        PlayerActivity player = controller.get();
        TextView title = player.findViewById(R.id.player_title);
        assertEquals("Heart Sounds Video", title.getText().toString());
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification carries the current track's name as its content text.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Heart Sounds Video", shadowOf(notification).getContentText().toString());

        // Next (the controls' seek to the next window), then pause.
        SimpleExoPlayer exoPlayer = ReflectionHelpers.getField(player, "mPlayer");
        // Seeking to window 1 moves to the second track, and the title follows at once.
        exoPlayer.seekTo(1, 0);
        assertEquals("Breath Sounds Audio", title.getText().toString());
        exoPlayer.setPlayWhenReady(false);
        // The expected order is: the first track starts, next is tapped, it ends, the second
        // starts with autoplay true, then pause is tapped. av_id is 1 and then 5.
        List<String> tagged = trackEvents();
        assertEquals("[started_av_track 1 false, tapped_on_next_av_track 1 false, ended_av_track 1 false,"
                + " started_av_track 5 true, tapped_on_pause_button_on_av_track 5 true]", tagged.toString());

        // Back while paused, play, then next: the next names the track it leaves.
        exoPlayer.seekTo(0, 0);
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.seekTo(1, 0);
        // Only the last three events are compared; those from seeking back and resuming are not
        // checked.
        List<String> later = trackEvents();
        assertEquals("[tapped_on_next_av_track 1 false, ended_av_track 1 false, started_av_track 5 true]",
                later.subList(later.size() - 3, later.size()).toString());

        // The overlay follows the controls; closing stops playback and its notification.
        View overlay = player.findViewById(R.id.player_overlay);
        // The first tap on the player view shows the overlay; the second hides it.
        player.findViewById(R.id.player_view).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        player.findViewById(R.id.player_view).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // Pause, stop and destroy must leave no notification behind.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aPaidUsersTrackPlaysAmongTheUploadedTracksOnly() throws Exception {
        // The paid receipt comes from the server, so this test runs its own server.
        StandInServer server = HomeStartTest.startServer();
        try {
            // The server holds a paid receipt for the plan that owns every medium.
            server.getProductApi().post("purchase_receipts", "[{\"purchase_order_id\":2}]", "1");
            // A link to the owned track not yet uploaded starts nothing.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeStartTest.launch(link(4))).setup().get();
            assertNull(shadowOf(home).getNextStartedActivity());
            RecyclerView list = openList(home, "attachments");
            list.getChildAt(0).performClick();
            // The player gets the video, the audio and the podcast; the video not yet uploaded stays out.
            Bundle extras = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBundleExtra("key_intent_extra");
            ArrayList<AttachmentAsset> playlist = extras.getParcelableArrayList("key_assets");
            assertEquals("[1, 5, 2]", playlist.stream().map(AttachmentAsset::getId).collect(Collectors.toList()).toString());
            // Row 0 was tapped, so playback starts at index 0.
            assertEquals(0, ((NavigationItemAsset) extras.getParcelable("key_navigation_item_asset")).getExtraInt());
        } finally {
            server.stop();
        }
    }

    private Intent link(int attachmentId) {
        // A deep link to an attachment, with its id as resource_id, started through the splash.
        return new Intent(mContext, SplashActivity.class).setData(Uri.parse("qualadex://open?destination=attachment&resource_id=" + attachmentId));
    }

    @Test
    public void aLinkToATrackNotOwnedOpensTheUpgradeScreen() throws Exception {
        StandInServer server = HomeStartTest.startServer();
        try {
            // Attachment 2, the podcast, is not owned without a paid receipt. The link leads to
            // the "upgrade" destination, while the library row for it leads to "purchase_order".
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeStartTest.launch(link(2))).setup().get();
            NavigationItemAsset item = shadowOf(home).getNextStartedActivity().getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
            assertEquals("upgrade", item.getNavigationDestination());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLibrary3dRowOpensThe3dViewer() throws Exception {
        RecyclerView list = openList(Robolectric.buildActivity(Activity.class).setup().get(), "attachments");
        // Row 2 is the 3D item; tapping it starts HumankitActivity instead of the player.
        assertEquals("The Heart", rowText(list.getChildAt(2)));
        list.getChildAt(2).performClick();
        assertEquals(HumankitActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
