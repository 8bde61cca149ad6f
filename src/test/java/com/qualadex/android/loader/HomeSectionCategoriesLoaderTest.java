/*
 * Runs HomeSectionCategoriesLoader for a flashcard-category section on resource 1 and checks each
 * card's name and destination, plus the section subtext. loadInBackground is called directly on
 * the test thread, so no loader scheduling is involved and the result is ready when the call
 * returns.
 */
package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.qualadex.android.model.Asset;
import com.qualadex.android.model.NavigationItemAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * A category section's cards: owned top-level categories open their cards, purchasable ones the upgrade
 * screen, and the subtext counts what is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSectionCategoriesLoaderTest {

    @Test
    public void ownedCategoriesOpenTheirCardsOthersTheUpgradeScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The section item only needs a destination and a resource id here.
        NavigationItemAsset section = new NavigationItemAsset();
        section.setNavigationDestination("flashcard_categories");
        section.setResourceId(1);
        HomeSectionBaseLoader.SectionLoaderData data = new HomeSectionCategoriesLoader(context, section).loadInBackground();

        ArrayList<String> cards = new ArrayList<>();
        for (Asset asset : data.items) {
            NavigationItemAsset card = (NavigationItemAsset) asset;
            cards.add(card.getName() + ":" + card.getNavigationDestination());
        }
        // Cards keep the loader's order. Pharmacology is the one card sent to upgrade, so 2 of the
        // 3 are counted as unlocked, giving "2 of 3 unlocked".
        assertEquals("[Cardiology:flashcards, Pharmacology:upgrade, Coming Soon:flashcards]", cards.toString());
        assertEquals("2 of 3 unlocked", data.subtext);
    }
}
