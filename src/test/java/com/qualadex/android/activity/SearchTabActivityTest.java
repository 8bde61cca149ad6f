/*
 * Checks the tabbed search screen reached from navigation item 4. A submitted query builds one tab
 * per content type, each named with its match count. A tab's page lists owned matches before
 * locked ones grouped by plan, and clearing the query removes every tab. The screen opens the same
 * way as in the reference search test: the matching navigation item is handed to FragmentFactory
 * on a bare launcher and the next started activity is taken. Tab names are read from their content
 * descriptions.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.fragment.MonographsTest.next;
import static com.qualadex.android.fragment.TopicsListFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The tabbed content search: a submitted query gives a tab per content type with matches, each
 * listing its matches.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTabActivityTest {

    /**
     * Content descriptions in tab order; String.valueOf turns a missing description into "null"
     * rather than failing.
     */
    private static List<String> tabs(Activity search) {
        TabLayout tabLayout = search.findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            names.add(String.valueOf(tabLayout.getTabAt(i).getContentDescription()));
        }
        return names;
    }

    @Test
    public void submittedQueryGivesATabPerContentType() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        for (NavigationItemAsset item : AssetHelper.loadNavigationItems(RuntimeEnvironment.getApplication().getContentResolver())) {
            if (item.getId() == 4) {
                FragmentFactory.setFragment(launcher, item);
            }
        }
        Activity search = next(launcher);
        SearchView searchView = search.findViewById(R.id.search);
        // Passing true submits the query; this screen searches on submit rather than on each text
        // change.
        searchView.setQuery("heart", true);
        // Waits until the first tab appears.
        waitFor(() -> tabs(search).size() > 0);
        // A tab per searched item of each content type, named with its match count; empty groups last.
        List<String> tabs = tabs(search);
        // Compared as sets because only the zero-count tabs have a fixed place. The set has 11
        // names but 12 tabs are expected, so one name appears twice among the eight tabs that have
        // matches.
        assertEquals(new HashSet<>(Arrays.asList("Flashcards (3)", "Flashcard Decks (3)", "Pharmacology Deep Dive (3)",
                "Mnemonics (2)", "Mnemonic Categories (2)", "Terminology (1)", "Terms (1)", "Term (0)",
                "Advanced Topics (0)", "Topics (0)", "Topic Categories (0)")), new HashSet<>(tabs));
        assertEquals(12, tabs.size());
        // Positions 8 to 11 are the four zero-count tabs; the message prints the whole list if the
        // check fails.
        assertTrue(tabs.toString(), tabs.subList(8, 12).stream().allMatch(tab -> tab.endsWith("(0)")));
        // The prompt to search stays hidden while results are shown.
        assertEquals(View.GONE, search.findViewById(R.id.search_for_content).getVisibility());

        // A group's page lists its matches (owned first, then a section per plan that unlocks the
        // rest, with locks); an owned mnemonic opens the mnemonic pager over the owned matches.
        ViewPager pager = search.findViewById(R.id.pager);
        pager.setCurrentItem(tabs.indexOf("Mnemonics (2)"));
        // Idles the main looper so the pager builds the selected page's fragment and its rows
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Asks the adapter for the current page's fragment to reach its list.
        RecyclerView rows = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView().findViewById(R.id.recycler_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Section header rows carry the section id themselves, so their text is in the row;
            // other rows show their title.
            TextView text = row.findViewById(row.getId() == R.id.section ? R.id.section : R.id.title);
            View lock = row.findViewById(R.id.lock);
            shown.add(text.getText() + (lock != null && lock.getVisibility() == View.VISIBLE ? " (locked)" : ""));
        }
        // Owned "Heart sounds" comes first, then the plan heading, then the mnemonic that plan
        // unlocks, shown with its lock.
        assertEquals(Arrays.asList("Heart sounds", "Premium Monthly", "Beta blocker names (locked)"), shown);
        rows.getChildAt(0).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(AssetPagerActivity.class.getName(), opened.getComponent().getClassName());
        // The pager receives only the owned matches, here the single mnemonic with id "2",
        // compared with equals.
        assertEquals(Arrays.asList(AssetHelper.loadMnemonic(search.getContentResolver(), "2")),
                opened.getBundleExtra("key_intent_extra").getParcelableArrayList("key_assets"));

        // Clearing the query empties the tabs and asks for a search again.
        searchView.setQuery("", false);
        // Read without waiting: clearing the query empties the tabs at once.
        assertEquals(0, tabs(search).size());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_for_content).getVisibility());
    }
}
