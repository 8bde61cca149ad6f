/*
 * Tests the home tab that HomeFragment builds: its child section fragments from the "home" group,
 * their headers and cards, the custom quiz flow and its limit, certifications, the message
 * marquee, the A/B variants and the reference home. openHome builds an activity from an intent
 * carrying a navigation item and a new SplashLoaderResults, then waitForSections idles and polls
 * until the HomeFragment has child fragments, and waits a further fixed time for the sections'
 * loaders. Helpers find a section by its item's name, force a layout of its RecyclerView to reach
 * any card, and drain started intents. Because started() keeps only the newest intent, tests call
 * it to discard what opening the home started before checking a tap.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.apptimize.Apptimize;
import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SplashLoaderResults;
import com.qualadex.android.activity.AssetPagerActivity;
import com.qualadex.android.activity.HomeActivity;
import com.qualadex.android.activity.HomeStartTest;
import com.qualadex.android.activity.PlayerActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home tab: sections from the group "home", their headers, card rows, custom quiz,
 * certifications, the message marquee, and the reference home.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * A StandInServer runs for each test and serves the messages the marquee shows.
     */
    private StandInServer mServer;
    /**
     * Holds whichever activity openHome built; helpers read its fragments and started intents, and
     * tests drive its lifecycle through it.
     */
    private ActivityController<? extends FragmentActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = HomeStartTest.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Mirrors what the launcher hands over: the item and the loader results inside the
     * "key_intent_extra" bundle.
     */
    private static Intent intent(Class<? extends Activity> screen, NavigationItemAsset item) {
        Bundle extras = new Bundle();
        extras.putParcelable("key_navigation_item_asset", item);
        extras.putParcelable(HomeActivity.ARGS_LOADER_RESULTS, new SplashLoaderResults());
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("key_intent_extra", extras);
    }

    /**
     * The item has only a destination, which is enough to pick the screen's content.
     */
    private static NavigationItemAsset item(String destination) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        return item;
    }

    /** Opens the home tab as the launcher hands over, and waits until its sections have loaded. */
    private HomeFragment openHome(Class<? extends FragmentActivity> screen, String destination) throws InterruptedException {
        mController = Robolectric.buildActivity(screen, intent(screen, item(destination))).setup();
        return waitForSections();
    }

    private HomeFragment waitForSections() throws InterruptedException {
        HomeFragment home = null;
        // Polls for up to 10 s; if no HomeFragment with sections appears, it returns what it
        // found, possibly null, and the caller fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every pass rescans, because recreate replaces the HomeFragment with a new instance.
            for (Fragment f : mController.get().getSupportFragmentManager().getFragments()) {
                if (f instanceof HomeFragment) {
                    home = (HomeFragment) f;
                }
            }
            if (home != null && !home.getChildFragmentManager().getFragments().isEmpty()) {
                break;
            }
            Thread.sleep(20);
        }
        // The sections' own loaders run on background threads too.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return home;
    }

    private static List<Fragment> sections(HomeFragment home) {
        return home.getChildFragmentManager().getFragments();
    }

    private static Fragment section(HomeFragment home, String name) {
        for (Fragment f : sections(home)) {
            // Each section's arguments carry its navigation item, and the first section whose item
            // name matches is returned.
            NavigationItemAsset asset = f.getArguments().getParcelable("key_navigation_item_asset");
            if (name.equals(asset.getName())) {
                return f;
            }
        }
        throw new AssertionError("no section " + name);
    }

    private static String text(Fragment section, int id) {
        return ((TextView) section.getView().findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Fragment section) {
        RecyclerView list = section.getView().findViewById(R.id.recycler_view);
        // The certification sections put their list in the footer.
        return list != null ? list : (RecyclerView) ((ViewGroup) section.getView().findViewById(R.id.home_section_footer)).getChildAt(0);
    }

    private static View card(Fragment section, int position) {
        // Robolectric does not lay views out by itself, so scrolling and then measuring and laying
        // out at 4000 by 4000 binds a holder for the position before it is looked up.
        RecyclerView list = list(section);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the card showing this title. */
    private static void tap(Fragment section, String title) {
        // Loops over the adapter's count rather than the child count, so cards not yet laid out
        // are reached through card(); no matching title throws an AssertionError.
        for (int i = 0; i < list(section).getAdapter().getItemCount(); i++) {
            View card = card(section, i);
            if (title.equals(((TextView) card.findViewById(R.id.title)).getText().toString())) {
                card.performClick();
                return;
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** The last screen started since the previous call, or null. */
    private Intent started() {
        Intent next = null;
        // Drains the whole queue, keeping only the last intent, so the next call starts from
        // empty.
        for (Intent i; (i = shadowOf(mController.get()).getNextStartedActivity()) != null; ) {
            next = i;
        }
        return next;
    }

    /** The item handed to the screen the last action opened, checking the screen. */
    private NavigationItemAsset opened(Class<? extends Activity> screen) {
        Intent next = started();
        assertNotNull(next);
        // The class name check makes sure the item was sent to the expected screen.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
    }

    private static void delete(String table, String id) {
        // Deletes one row by id through the app's content provider.
        RuntimeEnvironment.getApplication().getContentResolver().delete(DatabaseContract.buildTableUri(table), "id = ?", new String[]{id});
    }

    @Test
    public void homeShowsTheGroupsSectionsAndMessagesAndOpensTheImportantOne() throws Exception {
        // Messages are posted before the home opens, so they are in the stream when the marquee
        // loads.
        mServer.getMessaging().postMessage(new JSONObject().put("type", "text_message").put("title", "Welcome"));
        mServer.getMessaging().postMessage(new JSONObject().put("type", "text_message").put("title", "Exam tips")
                .put("text", "<p>Tips</p>").put("attributes", new JSONObject().put("important", "true")));
        HomeFragment home = openHome(HomeActivity.class, "home");

        List<String> names = new ArrayList<>();
        for (Fragment f : sections(home)) {
            names.add(text(f, R.id.text));
        }
        // The home shows these eleven sections, in this order.
        assertEquals(Arrays.asList("Study More", "Topics", "Mnemonics", "Media Library", "Custom Quiz", "Certifications",
                "My Certifications", "My Progress", "Bookmarks", "Pharmacology Deep Dive", "Flashcard Decks"), names);
        assertTrue(section(home, "Study More") instanceof HomeSectionExtendedCardsFragment);
        assertTrue(section(home, "Custom Quiz") instanceof HomeSectionCustomQuizFragment);
        assertTrue(section(home, "Certifications") instanceof HomeSectionCertificationsFragment);
        assertTrue(section(home, "My Certifications") instanceof HomeSectionUserCertificationsFragment);
        // An exact class check: My Progress uses the plain HomeSectionFragment, not a subclass.
        assertEquals(HomeSectionFragment.class, section(home, "My Progress").getClass());

        View view = home.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.message_view_holder).getVisibility());
        assertEquals("Messages", ((TextView) view.findViewById(R.id.header_title)).getText().toString());
        // The message header has no "see more" link.
        assertEquals(View.GONE, view.findViewById(R.id.header_see_more).getVisibility());
        // Only the unread important message opens by itself.
        assertEquals("internal_carnival_message", opened(ViewActivity.class).getNavigationDestination());
        // Nothing else was started, so the plain "Welcome" message did not open.
        assertNull(started());
    }

    @Test
    public void sectionsAreRebuiltOnlyWhenTheHomeGroupChanges() throws Exception {
        HomeFragment home = openHome(HomeActivity.class, "home");
        Fragment bookmarks = section(home, "Bookmarks");
        // Pausing, stopping and resuming without recreating keeps the same section fragment
        // instance, so the sections were not rebuilt.
        mController.pause().stop().start().resume();
        waitForSections();
        assertSame(bookmarks, section(home, "Bookmarks"));

        // A new item in the group; the recreated screen starts from the list it saved.
        ContentValues item = new ContentValues();
        // The new item, id 66 at position 12 in group 2, becomes the home's twelfth section, as
        // the count below shows.
        item.put("id", 66);
        item.put("navigation_group_id", 2);
        item.put("position", 12);
        item.put("name", "Exam Date");
        item.put("navigation_destination", "exam_date");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DatabaseContract.buildTableUri("navigation_items"), item);
        // Although the recreated screen starts from the list it saved, the new item appears at
        // index 11, so a change in the group leads to a rebuild.
        mController.recreate();
        home = waitForSections();
        assertEquals(12, sections(home).size());
        assertEquals("Exam Date", text(sections(home).get(11), R.id.text));
    }

    @Test
    public void aHeaderOpensItsItemOrTheUpgradeScreen() throws Exception {
        HomeFragment home = openHome(HomeActivity.class, "home");
        // Discards whatever was started while the home opened, so the next check sees only the
        // header tap.
        started();
        Fragment progress = section(home, "My Progress");
        // The header button reads "View" for My Progress and "View all" for Flashcard Decks.
        assertEquals("View", text(progress, R.id.view_button));
        assertEquals("View all", text(section(home, "Flashcard Decks"), R.id.view_button));
        progress.getView().findViewById(R.id.view_header).performClick();
        assertEquals("progress", opened(ViewActivity.class).getNavigationDestination());

        Fragment locked = section(home, "Pharmacology Deep Dive");
        // A locked section's header reads "Unlock" and leads to the upgrade screen instead of its
        // item.
        assertEquals("Unlock", text(locked, R.id.view_button));
        locked.getView().findViewById(R.id.view_header).performClick();
        assertEquals("upgrade", opened(ViewActivity.class).getNavigationDestination());
    }

    @Test
    public void cardsOpenTheirScreens() throws Exception {
        HomeFragment home = openHome(HomeActivity.class, "home");
        started();
        tap(section(home, "Study More"), "Terminology");
        assertEquals("term_categories", opened(ViewActivity.class).getNavigationDestination());
        tap(section(home, "Mnemonics"), "ABCs of CPR");
        assertEquals("internal_mnemonic_viewpager", opened(AssetPagerActivity.class).getNavigationDestination());
        tap(section(home, "Topics"), "Drug Interactions");
        // The Drug Interactions card is locked, so it leads to the upgrade screen.
        assertEquals("upgrade", opened(ViewActivity.class).getNavigationDestination());
        tap(section(home, "Media Library"), "Heart Sounds Video");
        // The media card starts PlayerActivity directly, with no navigation item to check.
        assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());

        // Every Cardiology card is answered: a message, no screen. One unanswered card opens.
        tap(section(home, "Flashcard Decks"), "Cardiology");
        // With every card answered, no screen starts.
        assertNull(started());
        // Removing flashcard_states row 2 leaves one Cardiology card unanswered, so the next tap
        // opens the pager.
        delete("flashcard_states", "2");
        tap(section(home, "Flashcard Decks"), "Cardiology");
        assertEquals(AssetPagerActivity.class.getName(), started().getComponent().getClassName());
    }

    private static void setQuizLimit(String limit) {
        // The limit is stored as a product variable through the app's content provider, with its
        // value as text.
        ContentValues values = new ContentValues();
        values.put("name", "custom_quiz_limit");
        values.put("value", limit);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DatabaseContract.ProductVars.CONTENT_URI, values);
    }

    @Test
    public void studyMoreCardsOpenTheirContent() throws Exception {
        HomeFragment home = openHome(HomeActivity.class, "home");
        started();
        Fragment studyMore = section(home, "Study More");
        // Each of these cards must open a pager with a non-empty "key_assets" list; the card's
        // title is the assertion message, so a failure names the card.
        for (String card : new String[]{"Flashcards", "Terms", "ABCs of CPR", "Guides"}) {
            tap(studyMore, card);
            Intent pager = started();
            assertNotNull(card, pager);
            assertFalse(card, pager.getBundleExtra("key_intent_extra").getParcelableArrayList("key_assets").isEmpty());
        }
        tap(studyMore, "Reference Home");
        assertEquals("home_reference", opened(ViewActivity.class).getNavigationDestination());
        tap(studyMore, "Certification Review");
        Activity review = Robolectric.buildActivity(ViewActivity.class, started()).setup().get();
        // The review screen's first row is the seed's practice quiz.
        assertEquals(Arrays.asList("Practice Quiz 1"), TopicsListFragmentTest.rows(review).subList(0, 1));
        // A message card needs a message, a quiz review its quiz: the message stream and the quiz cards make those.
        for (int i = 0; i < list(studyMore).getAdapter().getItemCount(); i++) {
            // Neither an "Inbox" nor a "Quiz Review" card appears in Study More.
            String title = ((TextView) card(studyMore, i).findViewById(R.id.title)).getText().toString();
            assertFalse(title, Arrays.asList("Inbox", "Quiz Review").contains(title));
        }
    }

    @Test
    public void aQuizBuiltFromTheSectionShowsThereAndCountsTowardsTheLimit() throws Exception {
        // A limit of 2 allows exactly one quiz besides the seed's.
        setQuizLimit("2");
        HomeFragment home = openHome(HomeActivity.class, "home");
        section(home, "Custom Quiz").getView().findViewById(R.id.btn_create_quiz).performClick();
        ShadowActivity.IntentForResult started = shadowOf(mController.get()).getNextStartedActivityForResult();
        assertEquals(FragmentFactory.REQUEST_CODE_QUIZ_BUILDER, started.requestCode);
        // The home is paused and stopped while the builder runs, then gets the builder's result
        // and is restarted and resumed, as happens when the user switches screens.
        mController.pause().stop();
        ViewActivity builder = Robolectric.buildActivity(ViewActivity.class, started.intent).setup().get();
        CustomQuizBuilderFragmentTest.checkBox(builder, "Heart Failure").performClick();
        builder.findViewById(R.id.lbl_flip).performClick();
        // Passing the original intent lets the shadow match the result to the pending request.
        shadowOf(mController.get()).receiveResult(started.intent, shadowOf(builder).getResultCode(), shadowOf(builder).getResultIntent());
        mController.restart().resume();
        waitForSections();
        // Discards anything started while the home came back.
        started();

        // The seed's quiz and the new one: at the limit of 2, a dialog instead of the builder.
        assertEquals(2, list(section(home, "Custom Quiz")).getAdapter().getItemCount());
        section(home, "Custom Quiz").getView().findViewById(R.id.btn_create_quiz).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The limit dialog is a CustomDialogFragment tagged with its simple class name.
        assertNotNull(mController.get().getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.class.getSimpleName()));
        assertNull(started());
    }

    @Test
    public void atTheLimitGotItShowsTheSectionNotTheBuilder() throws Exception {
        // With a limit of 1, the seed's quiz alone reaches it, so the first tap already shows the
        // dialog.
        setQuizLimit("1");
        HomeFragment home = openHome(HomeActivity.class, "home");
        started();
        section(home, "Custom Quiz").getView().findViewById(R.id.btn_create_quiz).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewActivity screen = Robolectric.buildActivity(ViewActivity.class, started()).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeSectionCustomQuizFragment);
    }

    @Test
    public void certificationsShowAndOpen() throws Exception {
        HomeFragment home = openHome(HomeActivity.class, "home");
        started();
        Fragment grid = section(home, "Certifications");
        assertEquals(View.VISIBLE, grid.getView().getVisibility());
        // The grid holds three certification cards.
        assertEquals(3, list(grid).getAdapter().getItemCount());
        card(grid, 0).performClick();
        NavigationItemAsset certification = opened(ViewActivity.class);
        assertEquals("certifications", certification.getNavigationDestination());
        // The first card opens certification 1.
        assertEquals(1, certification.getResourceId());

        Fragment mine = section(home, "My Certifications");
        // The header button shows a question count, here "2 questions".
        assertEquals("2 questions", text(mine, R.id.view_button));
        RecyclerView.Adapter adapter = list(mine).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            card(mine, i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // View type 1 marks an unregistered certification; any other type is the user
            // certification's state, which in the seed equals its resource id.
            if (adapter.getItemViewType(i) == 1) {
                // Not registered: a dialog, no screen.
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                assertNull(started());
            } else {
                NavigationItemAsset opened = opened(ViewActivity.class);
                assertEquals("internal_user_certification", opened.getNavigationDestination());
                // The seed's user certifications 2 and 3 are in states 2 and 3.
                assertEquals(adapter.getItemViewType(i), opened.getResourceId());
            }
        }
    }

    @Test
    public void theAbVariantsShowTheReferenceHomeAndHideItems() throws Exception {
        Map<String, String> variables = new HashMap<>();
        variables.put("show_reference_home_screen", "true");
        variables.put("hidden_navigation_item_ids", "3,17");
        // Setting these Apptimize variables turns on the reference home and hides navigation items
        // 3 and 17.
        Apptimize.setVariables(variables);
        try {
            HomeFragment home = openHome(HomeActivity.class, "internal_landing");
            TabLayout tabs = mController.get().findViewById(R.id.tab_layout);
            // Five tabs, with Search at index 2.
            assertEquals(5, tabs.getTabCount());
            assertEquals("Search", ((NavigationItemAsset) tabs.getTabAt(2).getTag()).getName());
            // Ten sections, one fewer than the eleven the plain home shows, and Topics becomes a
            // reference section.
            assertEquals(10, sections(home).size());
            assertTrue(section(home, "Topics") instanceof HomeReferenceSectionFragment);
        } finally {
            // Clearing the variables in finally keeps them from reaching later tests, even when an
            // assertion fails.
            Apptimize.setVariables(new HashMap<>());
        }
    }

    @Test
    public void referenceHomeShowsCardsThatOpenTheirItems() throws Exception {
        // The reference home is opened directly in a ViewActivity through "home_reference".
        HomeFragment home = openHome(ViewActivity.class, "home_reference");
        started();
        assertEquals(11, sections(home).size());
        assertTrue(section(home, "Flashcard Decks") instanceof HomeSectionExtendedCardsFragment);
        // My Progress shows no lock icon here.
        assertEquals(View.GONE, section(home, "My Progress").getView().findViewById(R.id.img_lock).getVisibility());
        Fragment progress = section(home, "My Progress");
        // Tapping the card, not a header, opens the progress item.
        progress.getView().findViewById(R.id.card_view).performClick();
        assertEquals("progress", opened(ViewActivity.class).getNavigationDestination());
    }
}
