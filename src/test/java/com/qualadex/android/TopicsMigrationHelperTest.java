/*
 * Checks that TopicsMigrationHelper.init marks a topic as viewed in topic_states once all of its
 * flashcards are answered, and that it keeps a topic that was already viewed.
 * FlashcardStatus.destroy and TopicsMigrationHelper.destroy are called before getInstance().init
 * runs.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TopicsMigrationHelperTest {

    @Test
    public void topicWhoseFlashcardsAreAllAnsweredBecomesViewed() {
        Context context = RuntimeEnvironment.getApplication();
        FlashcardStatus.destroy();
        TopicsMigrationHelper.destroy();

        TopicsMigrationHelper.getInstance().init(context);

        // Seed: topic 3 holds flashcard 2 (answered red); topic 1 was viewed already.
        assertEquals("[1 viewed, 3 viewed]", states(context));
    }

    /**
     * Reads topic_states ordered by topic_id and formats each row as "id status", for example "3
     * viewed", so the list's toString is the string the test compares. The cursor is closed before
     * returning.
     */
    private static String states(Context context) {
        ArrayList<String> states = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(DatabaseContract.buildTableUri("topic_states"), new String[]{"topic_id", "status"}, null, null, "topic_id");
        while (cursor.moveToNext()) {
            states.add(cursor.getInt(0) + " " + cursor.getString(1));
        }
        cursor.close();
        return states.toString();
    }
}
