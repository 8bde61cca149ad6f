/*
 * Loads mnemonics of the seed data through MnemonicFlashcardsLoader and checks the study-now state
 * and card list it builds. The test loads mnemonic 1 and then mnemonic 2 as seeded. It then
 * inserts an association row for mnemonic 3 and loads that mnemonic last, so the earlier loads
 * never see the new row.
 */
package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * A mnemonic's study-now state: its owned cards to study, locked when its cards are all in
 * unowned categories, the default when it has none.
 */
@RunWith(RobolectricTestRunner.class)
public class MnemonicFlashcardsLoaderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Looks the mnemonic up by id through the content resolver and calls loadInBackground
     * directly, so the loader runs on the test thread and reads the provider as it stands at the
     * moment of the call.
     */
    private MnemonicFlashcardsLoader.MnemonicFlashcardsData load(String mnemonicId) {
        return new MnemonicFlashcardsLoader(mContext, AssetHelper.loadMnemonic(mContext.getContentResolver(), mnemonicId)).loadInBackground();
    }

    @Test
    public void studyNowWithOwnedCardsLockedWithUnownedOnesDefaultWithout() {
        MnemonicFlashcardsLoader.MnemonicFlashcardsData data = load("1");
        // State 1 goes with owned cards to study; the ids are gathered only so that the two cards
        // can be counted.
        assertEquals(1, data.studyNowState);
        ArrayList<Integer> ids = new ArrayList<>();
        for (FlashcardAsset flashcard : data.flashcardAssets) {
            ids.add(flashcard.getId());
        }
        assertEquals(2, ids.size());

        // 0 is the default state, the one given to a mnemonic without cards.
        assertEquals(0, load("2").studyNowState);

        // Card 6 is only in Pharmacology, which the free order does not hold.
        ContentValues values = new ContentValues();
        values.put("asset_type", "mnemonic");
        values.put("asset_id", 3);
        values.put("associable_type", "flashcard");
        values.put("associable_id", 6);
        values.put("association_type", "content");
        // The row must be inserted before mnemonic 3 is loaded, because load reads the provider at
        // call time; the locked state 2 still lists card 6 among its cards.
        mContext.getContentResolver().insert(DatabaseContract.buildTableUri("asset_associations"), values);
        data = load("3");
        assertEquals(2, data.studyNowState);
        assertEquals(6, data.flashcardAssets.get(0).getId());
    }
}
