/*
 * Robolectric tests of the mnemonic screens, driven by helpers shared from TopicsListFragmentTest
 * (open, row, rows, page, started, itemOf, seedItem, waitFor) on seeded navigation items. One path
 * runs from the categories list to a category's mnemonic list, filters it through the search view,
 * and opens a mnemonic in the pager. Another checks that the home "mnemonics" list holds only the
 * mnemonics of owned categories. The pager tests check the page's title, expandable subtopics,
 * images dialog, study action and expert mail. They also insert an association row so that a
 * mnemonic's only card is locked and its study action leads to "upgrade".
 */
package com.qualadex.android.fragment;

import static com.qualadex.android.fragment.TopicsListFragmentTest.itemOf;
import static com.qualadex.android.fragment.TopicsListFragmentTest.open;
import static com.qualadex.android.fragment.TopicsListFragmentTest.page;
import static com.qualadex.android.fragment.TopicsListFragmentTest.row;
import static com.qualadex.android.fragment.TopicsListFragmentTest.rows;
import static com.qualadex.android.fragment.TopicsListFragmentTest.seedItem;
import static com.qualadex.android.fragment.TopicsListFragmentTest.started;
import static com.qualadex.android.fragment.TopicsListFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.AssetPagerActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.dialog.ImagesDialogFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Mnemonic categories, the mnemonic list and its filter, and the mnemonic pager page on the seed.
 */
@RunWith(RobolectricTestRunner.class)
public class MnemonicsFragmentTest {

    /**
     * Built afresh for each test, since JUnit makes a new instance per test method; it is the
     * origin for the first FragmentFactory call.
     */
    private final Activity mFrom = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds the AssetPagerActivity that FragmentFactory started for the item; visible() also
     * makes the activity visible, so its pages can be measured and clicked.
     */
    private AssetPagerActivity pager(NavigationItemAsset item) {
        FragmentFactory.setFragment(mFrom, item);
        return Robolectric.buildActivity(AssetPagerActivity.class, started(mFrom, AssetPagerActivity.class)).setup().visible().get();
    }

    @Test
    public void categoriesListAndFilterOpenTheMnemonicPager() {
        ViewActivity categories = open(mFrom, seedItem(35));
        // The Pharmacology category shows the lock, and Cardiac does not show it here.
        assertEquals(View.VISIBLE, row(categories, "Pharmacology Mnemonics").findViewById(R.id.lock).getVisibility());
        row(categories, "Cardiac Mnemonics").performClick();
        // Clicking a category starts another ViewActivity from the categories screen, which is
        // then opened with that intent's item.
        ViewActivity list = open(categories, itemOf(started(categories, ViewActivity.class)));
        assertEquals(Arrays.asList("ABCs of CPR", "Heart sounds"), rows(list));

        ((SearchView) list.findViewById(R.id.search)).setQuery("heart", false);
        // The filter result appears later, so this polls instead of asserting at once.
        waitFor(() -> rows(list).equals(Arrays.asList("Heart sounds")));
        row(list, "Heart sounds").performClick();
        // The click opens the mnemonic pager on resource 2.
        NavigationItemAsset item = itemOf(started(list, AssetPagerActivity.class));
        assertEquals("internal_mnemonic_viewpager", item.getNavigationDestination());
        assertEquals(2, item.getResourceId());
    }

    @Test
    public void mnemonicsListHoldsTheOwnedCategoriesMnemonics() {
        // The home's "mnemonics" item names no category: the list filters the type by ownership.
        assertEquals(Arrays.asList("ABCs of CPR", "Heart sounds"), rows(open(mFrom, seedItem(12))));
    }

    @Test
    public void pageShowsSubtopicsImagesStudiesItsCardsAndMailsAnExpert() {
        // AssetPagerActivity for seed item 36; page 0 is "ABCs of CPR", shown in both the page
        // title and the action bar.
        AssetPagerActivity activity = pager(seedItem(36));
        View page = page(activity, 0);
        assertEquals("ABCs of CPR", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("ABCs of CPR", String.valueOf(activity.getSupportActionBar().getTitle()));

        ViewGroup subtopics = page.findViewById(R.id.subtopic_holder);
        // Exactly two subtopic views, the first being "Airway".
        assertEquals(2, subtopics.getChildCount());
        View airway = subtopics.getChildAt(0);
        assertEquals("Airway", ((TextView) airway.findViewById(R.id.title)).getText().toString());
        // The arrow is at 90 degrees while collapsed and turns to 270 once the header is clicked.
        assertEquals(90f, airway.findViewById(R.id.arrow).getRotation(), 0);
        airway.findViewById(R.id.header_holder).performClick();
        assertEquals(270f, airway.findViewById(R.id.arrow).getRotation(), 0);

        // The images dialog loads them through Picasso, which the app's provider sets up.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.qualadex.android.com.squareup.picasso");
        // The dialog is added under its simple class name; idling commits the fragment transaction
        // before the lookup.
        page.findViewById(R.id.btn_view_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ImagesDialogFragment.class.getSimpleName()));

        TextView action = page.findViewById(R.id.lbl_flip);
        // The label only becomes "Study these cards" once its cards are known, so the test waits
        // before clicking.
        waitFor(() -> "Study these cards".equals(action.getText().toString()));
        action.performClick();
        // Studying opens the "flashcard_categories" pager with two assets in "key_assets".
        Intent flashcards = started(activity, AssetPagerActivity.class);
        assertEquals("flashcard_categories", itemOf(flashcards).getNavigationDestination());
        assertEquals(2, flashcards.getBundleExtra("key_intent_extra").getParcelableArrayList("key_assets").size());

        assertEquals("Talk to an expert", shadowOf(activity).getOptionsMenu().findItem(R.id.action_talk_to_an_expert).getTitle().toString());
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_talk_to_an_expert));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // A SENDTO mail whose text includes the mnemonic's title.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ABCs of CPR"));
    }

    @Test
    public void lockedStudyNowOpensTheUpgradeScreen() {
        // Mnemonic 3's only card is in Pharmacology, which the free order does not hold.
        ContentValues values = new ContentValues();
        // Adds a "content" association that links mnemonic 3 to flashcard 6, written through the
        // provider's URI for "asset_associations".
        values.put("asset_type", "mnemonic");
        values.put("asset_id", 3);
        values.put("associable_type", "flashcard");
        values.put("associable_id", 6);
        values.put("association_type", "content");
        mFrom.getContentResolver().insert(DatabaseContract.buildTableUri("asset_associations"), values);
        NavigationItemAsset item = seedItem(36);
        // The same pager destination as seed item 36, but for mnemonic 3.
        item.setResourceId(3);
        AssetPagerActivity activity = pager(item);
        View page = page(activity, 0);
        TextView action = page.findViewById(R.id.lbl_flip);
        waitFor(() -> "Study these cards".equals(action.getText().toString()));
        action.performClick();
        // With its only card locked, the study action opens a ViewActivity with destination
        // "upgrade" instead of the flashcard pager.
        assertEquals("upgrade", itemOf(started(activity, ViewActivity.class)).getNavigationDestination());
    }
}
