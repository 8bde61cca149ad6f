/*
 * Drives the drug-reference screens under Robolectric. Each test opens a seed navigation item
 * through FragmentFactory from a plain launcher activity, builds the activity that call started,
 * and reads the list or page it shows. rows and row lay the RecyclerView out at a fixed size so
 * that its children exist, then read each row's name and mark a visible lock with "*". Taps are
 * checked through the navigation item in the next started intent. Bookmark and note state is
 * checked both on screen and in the bookmarks table through the content resolver.
 */
package com.qualadex.android.fragment;

import static com.qualadex.android.fragment.TopicsListFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The drug reference: lists of monographs and their categories, the monograph page with its
 * bookmark and note actions, and the bookmarks list.
 */
@RunWith(RobolectricTestRunner.class)
public class MonographsTest {

    /**
     * This activity only serves as the source of start intents: FragmentFactory starts screens
     * from it, and next reads those intents back off its shadow.
     */
    private final Activity mLauncher = Robolectric.buildActivity(Activity.class).setup().get();

    /** Opens a seed navigation item the way the app does and returns the started screen. */
    private Activity open(int itemId) {
        // The item is looked up among the seed navigation items read through the content resolver,
        // so it carries the same data the app uses. An unknown id fails the test instead of
        // returning null.
        for (NavigationItemAsset item : AssetHelper.loadNavigationItems(RuntimeEnvironment.getApplication().getContentResolver())) {
            if (item.getId() == itemId) {
                // setFragment only starts an activity. next then builds that started activity, so
                // the caller gets the live screen.
                FragmentFactory.setFragment(mLauncher, item);
                return next(mLauncher);
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    /**
     * Reads the newest intent started from the given activity, loads its target class by name, and
     * drives that activity through setup and visible. A class that cannot be found becomes an
     * assertion failure. If nothing was started, the intent is null and getComponent throws.
     */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }


    /** The rows of a list: the first text of each row, "*" added for a shown lock. */
    public static List<String> rows(Activity activity) {
        // Runs pending main-looper work first, so the adapter's data is in place. It then measures
        // and lays out the list at 480x4000 px, because a RecyclerView with no layout pass has no
        // child rows to read. The tall height leaves room for the seven-row drug list.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View lock = row.findViewById(R.id.img_lock);
            // For example, a row named Amoxicillin with its lock shown becomes "Amoxicillin*". A
            // row with no readable text becomes "null" through string concatenation.
            rows.add(name(row) + (lock != null && lock.getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return rows;
    }

    /**
     * Prefers the row's R.id.name text. A row without that view falls back to the first visible,
     * non-empty text found depth-first.
     */
    private static String name(View row) {
        TextView name = row.findViewById(R.id.name);
        return name != null ? name.getText().toString() : firstText(row);
    }

    /**
     * The search is depth-first, and a hidden view is skipped together with its whole subtree. A
     * TextView passed in directly returns its text even when empty; only among a ViewGroup's
     * children are empty texts passed over for the next child.
     */
    private static String firstText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null && !text.isEmpty()) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Looks only at rows already laid out, so call rows (or waitFor on it) first. The match uses
     * the bare name, so pass "Amoxil", not "Amoxil*".
     */
    public static View row(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(name(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Clicks the named row and returns the navigation item carried by the intent it started,
     * without building the next screen.
     */
    private NavigationItemAsset tap(Activity list, String rowName) {
        row(list, rowName).performClick();
        return openedItemOf(list);
    }

    private static NavigationItemAsset openedItemOf(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The item is a Parcelable held inside the bundle extra key_intent_extra, under
        // key_navigation_item_asset.
        return intent.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
    }

    @Test
    public void monographListsShowLocksAndOpenDrugsCategoriesOrUpgrade() {
        // All drugs: every drug name A-Z; the unowned monograph's names are locked.
        Activity all = open(43);
        // The list fills asynchronously, so waitFor keeps idling the looper and re-reading the
        // rows until all seven are there.
        waitFor(() -> rows(all).size() == 7);
        assertEquals("[Amoxicillin*, Amoxil*, Lisinopril, Lopressor, Metoprolol, Prinivil, Zestril]", rows(all).toString());
        TextView banner = all.findViewById(R.id.subscribe_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The subscribe banner is visible while a monograph is locked, and tapping it starts the
        // upgrade screen.
        banner.performClick();
        assertEquals("upgrade", openedItemOf(all).getNavigationDestination());

        // Tapping an owned name carries destination monograph and the resource id to open, here 1.
        // Tapping a locked name carries upgrade instead.
        NavigationItemAsset drug = tap(all, "Zestril");
        assertEquals("monograph", drug.getNavigationDestination());
        assertEquals(1, drug.getResourceId());
        assertEquals("upgrade", tap(all, "Amoxil").getNavigationDestination());

        // The category tree: an owned category opens its drugs, an unowned one the upgrade screen.
        Activity tree = open(3);
        waitFor(() -> rows(tree).size() == 2);
        assertEquals("[Antibiotics*, Cardiovascular Agents]", rows(tree).toString());
        assertEquals("upgrade", tap(tree, "Antibiotics").getNavigationDestination());
        // This time the started screen is built with next, because the category's own list is
        // checked below.
        row(tree, "Cardiovascular Agents").performClick();
        Activity category = next(tree);
        waitFor(() -> rows(category).size() == 5);
        assertEquals("[Lisinopril, Lopressor, Metoprolol, Prinivil, Zestril]", rows(category).toString());
    }

    /**
     * Returns the first EditText found depth-first, or null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads the note of the bookmark on monograph 1 straight from the bookmarks table.
     * String.valueOf turns a null note into "null", so "none" only means that no bookmark row
     * exists.
     */
    private static String storedNote() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DatabaseContract.buildTableUri("bookmarks"),
                new String[]{"note"}, "bookmarkable_type = 'monograph' AND bookmarkable_id = 1", null, null)) {
            return cursor.moveToFirst() ? String.valueOf(cursor.getString(0)) : "none";
        }
    }

    @Test
    public void monographPageFillsTheTemplateAndKeepsBookmarkAndNote() {
        Activity page = open(45);
        // Takes the HTML last passed to loadDataWithBaseURL, which is the template after the
        // monograph's values were filled in.
        String html = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The template gets the monograph's data attributes and its standard values.
        assertTrue(html, html.contains("<h1>Lisinopril</h1>"));
        assertTrue(html, html.contains("Dosage: 10 mg once daily</p><div class=\"warning\">Fetal toxicity</div>"));
        assertTrue(html, html.contains("<p>An ACE inhibitor for hypertension and heart failure.</p>"));
        assertTrue(html, html.contains("Source: FDB-1001"));
        View bookmark = page.findViewById(R.id.image_bookmark);
        View note = page.findViewById(R.id.image_note);
        // Both icons start selected, so the seed already holds a bookmark with a note for this
        // monograph.
        assertTrue(bookmark.isSelected() && note.isSelected());
        // The page activity stays alive while the bookmarks list is opened, so its icons are
        // clicked again below.
        Activity bookmarks = open(18);
        waitFor(() -> rows(bookmarks).size() == 2);
        assertEquals("[Lisinopril, Vital Signs]", rows(bookmarks).toString());

        // Removing the bookmark drops it from the list; a note saved brings it back with the note.
        bookmark.performClick();
        assertEquals("none", storedNote());
        assertTrue(!bookmark.isSelected() && !note.isSelected());
        Activity fewer = open(18);
        waitFor(() -> rows(fewer).size() == 1);
        assertEquals("[Vital Signs]", rows(fewer).toString());

        note.performClick();
        // The note dialog is the latest dialog shown. The text is entered with spaces at both ends
        // and stored trimmed as "Take at night".
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(" Take at night ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the save and the icon updates run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Take at night", storedNote());
        assertTrue(bookmark.isSelected() && note.isSelected());
    }

    @Test
    public void emptyBookmarksShowTheBookmarksBlankState() {
        // A null selection deletes every bookmark, so the list has no rows and shows its blank
        // state instead.
        RuntimeEnvironment.getApplication().getContentResolver().delete(DatabaseContract.buildTableUri("bookmarks"), null, null);
        Activity bookmarks = open(18);
        waitFor(() -> bookmarks.findViewById(R.id.blank_state_holder).getVisibility() == View.VISIBLE);
        assertEquals("No bookmarks yet", ((TextView) bookmarks.findViewById(R.id.blank_state_title)).getText().toString());
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.blank_state).getVisibility());
    }

    @Test
    public void drugListHasASearchBoxWithItsHintThatFiltersIt() {
        Activity all = open(43);
        waitFor(() -> rows(all).size() == 7);
        // The list's own search bar (a SearchView whose inner bar has the stub's id).
        SearchView search = (SearchView) all.findViewById(R.id.search_bar).getParent();
        assertEquals(all.getString(R.string.search_all_medications), search.getQueryHint().toString());
        // With submit false the list filters as the query is typed. "zes" matches "Zestril"
        // regardless of case, and no other name.
        search.setQuery("zes", false);
        waitFor(() -> rows(all).equals(Arrays.asList("Zestril")));
    }

    @Test
    public void drugOpenedFromAListIsTitledWithItsName() {
        Activity all = open(43);
        waitFor(() -> rows(all).size() == 7);
        // Metoprolol's data attributes hold a null (no boxed warning).
        row(all, "Lopressor").performClick();
        // String.valueOf keeps a null title from throwing; a null title would read "null" and fail
        // the check.
        assertEquals("Lopressor", String.valueOf(((AppCompatActivity) next(all)).getSupportActionBar().getTitle()));
    }
}
