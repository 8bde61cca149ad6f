/*
 * Drives AssetPagerActivity through Robolectric on seed assets. open wraps a destination in a
 * NavigationItemAsset, which picks the page kind, and passes it with the assets and optional
 * ProgressMeterData through AssetPagerActivity.getIntent. page idles the main looper before
 * searching fragments by their key_index argument, so views are read only after pending fragment
 * work has run. Flashcard state and the mnemonic button text appear later, so those checks poll
 * with TopicsListFragmentTest.waitFor. The last test reaches a topic screen through
 * FragmentFactory and MonographsTest.next instead of open.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.fragment.TopicsListFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.fragment.MonographsTest;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.WebPageAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The asset pager on seed assets: the first page, next and previous, done on the last page, and a
 * flashcard page with its card and the user's state.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetPagerActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * progressMeterData may be null, as in the web page and mnemonic tests.
     */
    private AssetPagerActivity open(String destination, ArrayList<? extends BaseAsset> assets, ProgressMeterData progressMeterData) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setName("Pages");
        return Robolectric.buildActivity(AssetPagerActivity.class,
                AssetPagerActivity.getIntent(mContext, item, assets, progressMeterData)).setup().get();
    }


    /**
     * Throws AssertionError when no current fragment carries that index, for example a page the
     * pager has not built.
     */
    private static View page(AssetPagerActivity activity, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("key_index") == index) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + index);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFirstPageAndMovesNextAndPrevious() {
        // Loads the seed's web pages for "60"; only the first two titles are checked below.
        ArrayList<WebPageAsset> webPages = AssetHelper.loadWebPages(mContext.getContentResolver(), "60");
        AssetPagerActivity activity = open("web_pages", webPages, null);

        assertEquals(0, activity.getCurrentIndex());
        assertEquals("How to Study", text(page(activity, 0), R.id.title));
        // The first page has no previous page. Its button is INVISIBLE, so it keeps its space in
        // the layout, where GONE would not.
        assertEquals(View.INVISIBLE, page(activity, 0).findViewById(R.id.btn_previous).getVisibility());

        // lbl_flip moves forward one page. On the last page it shows the done string instead.
        page(activity, 0).findViewById(R.id.lbl_flip).performClick();
        assertEquals(1, activity.getCurrentIndex());
        assertEquals("Test-Day Checklist", text(page(activity, 1), R.id.title));
        assertEquals(mContext.getString(R.string.done), text(page(activity, 1), R.id.lbl_flip));

        page(activity, 1).findViewById(R.id.btn_previous).performClick();
        assertEquals(0, activity.getCurrentIndex());

        // Done on the last page closes the pager.
        page(activity, 0).findViewById(R.id.lbl_flip).performClick();
        page(activity, 1).findViewById(R.id.lbl_flip).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flashcardPageLoadsItsCardAndState() {
        ArrayList<FlashcardAsset> flashcards = AssetHelper.loadFlashcards(mContext, 10, false);
        // Builds a meter over all loaded cards with its other counts zero; setIndex(1) makes the
        // pager open on the second card.
        ProgressMeterData progressMeterData = new ProgressMeterData(mContext, flashcards.size(), 0, 0, 0, 0, 0, false, 0, null);
        progressMeterData.setIndex(1);
        AssetPagerActivity activity = open("flashcards", flashcards, progressMeterData);

        // Opens on the progress meter's page: the seed answered card 2 incorrectly.
        assertEquals(1, activity.getCurrentIndex());
        View page = page(activity, 1);
        assertEquals("Normal adult resting heart rate?", text(page, R.id.title));
        // The answered state loads after the page is shown, so the subtext is polled until it is
        // visible and starts with the incorrectly-answered string.
        waitFor(() -> page.findViewById(R.id.subtext).getVisibility() == View.VISIBLE);
        waitFor(() -> text(page, R.id.subtext).startsWith(mContext.getString(R.string.flashcard_answered_incorrectly)));

        // Tapping the card text flips it to show the answer.
        page.findViewById(R.id.text).performClick();
        assertEquals("60 to 100 beats per minute", text(page, R.id.text));
    }

    @Test
    public void mnemonicPageOffersItsFlashcards() {
        ArrayList<MnemonicAsset> mnemonics = new ArrayList<>();
        // Mnemonics "1" and "2" are loaded one by one; the pager opens on the first.
        mnemonics.add(AssetHelper.loadMnemonic(mContext.getContentResolver(), "1"));
        mnemonics.add(AssetHelper.loadMnemonic(mContext.getContentResolver(), "2"));
        AssetPagerActivity activity = open("internal_mnemonic_viewpager", mnemonics, null);

        View page = page(activity, 0);
        assertEquals("ABCs of CPR", text(page, R.id.title));
        // The expected label is built from loadProductVar with the mnemonics button key and the
        // study_now string. It is polled because the page sets it after it appears.
        String studyNow = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.mnemonics_study_now_button_title), mContext.getString(R.string.study_now));
        waitFor(() -> text(page, R.id.lbl_flip).equals(studyNow));
    }

    @Test
    public void doneOnAReferenceTopicShownAloneClosesIt() {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("topic");
        item.setResourceId(2);
        // A plain Activity acts as the launcher. FragmentFactory.setFragment opens the topic from
        // it, and MonographsTest.next gives the topic activity that is checked.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentFactory.setFragment(launcher, item);
        Activity topic = MonographsTest.next(launcher);
        // A topic shown alone is both its first and last page, so lbl_flip reads done and tapping
        // it finishes the activity.
        assertEquals(mContext.getString(R.string.done), ((TextView) topic.findViewById(R.id.lbl_flip)).getText().toString());
        topic.findViewById(R.id.lbl_flip).performClick();
        assertTrue(topic.isFinishing());
    }
}
