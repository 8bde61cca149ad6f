/*
 * Queries the content provider on the shipped seed data through the ContentResolver, using the
 * URIs and selection strings the loaders use. count asks for a single count(*) column and returns
 * it. The tests check counts per category list, flashcard rows joined with the user's answer
 * states, and full-text mnemonic search before and after a row is replaced. setUp clears
 * FlashcardStatus before each test.
 */
package com.qualadex.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.MnemonicAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider on the shipped seed content, queried the way the loaders query it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Clears the FlashcardStatus instance, so the later getInstance call builds it for this
        // test's application instead of handing back one kept from an earlier test.
        FlashcardStatus.destroy();
    }

    /**
     * Reads the first column of the first row; for a plain count(*) that is a single row, and it
     * holds 0 when nothing matches, as in the empty-list case below.
     */
    private int count(Uri uri, String selection) {
        Cursor cursor = mResolver.query(uri, new String[]{"count(*) AS count"}, selection, null, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void countsAssetsPerCategoryInTheLoadersSelectionStyle() {
        // Cardiology (10) and its subcategories hold flashcards 1-5; quiz 30 shares flashcard 1.
        assertEquals(5, count(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, "categories.id IN(10,11,12)"));
        assertEquals(2, count(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, "categories.id IN(30)"));
        // With nothing purchased the loader's selection is an empty list.
        assertEquals(0, count(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, "categories.id IN()"));
        assertEquals(3, count(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS, "categories.id IN(50,52)"));
        // The selection can also filter on joined attachment columns, here on content type,
        // alongside the category list.
        assertEquals(2, count(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS,
                "categories.id IN(70) AND attachments.content_content_type IN('video/mp4')"));
        assertEquals(2, count(DatabaseContract.CategoriesMnemonics.CONTENT_URI, "categories.id IN(40)"));
        assertEquals(2, count(DatabaseContract.CategoriesWebPages.CONTENT_URI, "categories.id IN(60)"));
    }

    @Test
    public void flashcardRowsCarryTheUsersStatesJoined() {
        FlashcardStatus status = FlashcardStatus.getInstance(RuntimeEnvironment.getApplication());
        // Ordered by flashcards.id so that list positions are predictable: flashcard 4, the
        // unanswered one, ends up at index 3.
        Cursor cursor = mResolver.query(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, null, "categories.id IN(10,11)", null, "flashcards.id");
        List<FlashcardState> states = new ArrayList<>();
        while (cursor.moveToNext()) {
            states.add(new FlashcardState(cursor));
        }
        cursor.close();
        assertEquals(4, states.size());
        // Statuses are compared with the ids held by the FlashcardStatus instance rather than with
        // fixed numbers.
        assertEquals(status.green, states.get(0).getFlashcardStatusId());
        assertEquals(Boolean.TRUE, states.get(0).getCorrect());
        assertEquals(true, states.get(0).getBookmarked());
        assertEquals(status.red, states.get(1).getFlashcardStatusId());
        assertEquals(Boolean.FALSE, states.get(1).getCorrect());
        assertEquals(45, states.get(1).getTimeInSeconds());
        // Flashcard 4 was never answered: no status, no result.
        assertEquals(0, states.get(3).getFlashcardStatusId());
        assertNull(states.get(3).getCorrect());
    }

    /**
     * Builds the full-text URI from a match pattern and a category type, and projects the FTS
     * columns MnemonicAsset reads. Rows are ordered by number and then by title, ignoring case.
     * Each row becomes "categoryId:title", so a whole result can be compared as one string.
     */
    private List<String> mnemonicTitles(String pattern, String categoryTypeId) {
        Cursor cursor = mResolver.query(DatabaseContract.MnemonicsFts.buildMnemonicFtsWithCategoriesUri(pattern, categoryTypeId),
                MnemonicAsset.PROJECTION_FTS, null, null, "mnemonics.number, mnemonics.title COLLATE NOCASE");
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            MnemonicAsset mnemonic = new MnemonicAsset(cursor);
            titles.add(mnemonic.getCategoryId() + ":" + mnemonic.getTitle());
        }
        cursor.close();
        return titles;
    }

    @Test
    public void searchesMnemonicsByFullTextAndCategoryType() {
        // The pattern % lists the three mnemonics of type 4 here, ordered by number first and
        // title second.
        assertEquals("[40:ABCs of CPR, 41:Beta blocker names, 40:Heart sounds]", mnemonicTitles("%", "4").toString());
        // Titles and text are both searched; another category type finds nothing.
        assertEquals("[41:Beta blocker names, 40:Heart sounds]", mnemonicTitles("heart*", "4").toString());
        assertEquals("[]", mnemonicTitles("heart*", "5").toString());

        // A synced row replacing one is searched by its new text.
        ContentValues values = new ContentValues();
        values.put("id", 2);
        values.put("category_id", 40);
        values.put("number", 2);
        values.put("title", "Valve order");
        values.put("text", "Aortic, pulmonic, tricuspid, mitral");
        values.put("unknown_column", "left out");
        // Replaces mnemonic 2, whose old text matched heart*; the unknown_column value does not
        // make the insert fail.
        mResolver.insert(DatabaseContract.buildTableUri("mnemonics"), values);
        // Heart sounds is no longer among the heart* results, so the full-text index follows the
        // replacement and not only the base table.
        assertEquals("[41:Beta blocker names]", mnemonicTitles("heart*", "4").toString());
        // tricuspid appears only in the new text, so this match shows that the replaced row's text
        // was indexed.
        assertEquals("[40:Valve order]", mnemonicTitles("tricuspid", "0").toString());
    }
}
