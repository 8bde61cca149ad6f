/*
 * Marks topics as viewed based on earlier flashcard answers. init reads the topic-to-flashcard
 * links from asset_associations into mTopicFlashcardIds. It then loads the answered flashcard ids
 * and the ids of topics that already have a state. For each stateless topic whose linked
 * flashcards are all answered, it inserts a viewed row into topic_states. getInstance hands out
 * one shared instance until destroy drops it, and init clears and refills the map on every call.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Carries the user's flashcard answers over to the topics that now hold those flashcards
 * (asset_associations topic -> flashcard): a topic without a state whose flashcards have all
 * been answered counts as viewed.
 */
public class TopicsMigrationHelper {

    private static TopicsMigrationHelper sInstance;

    /** Topic id -> the ids of the flashcards associated with it. */
    private final SparseArray<ArrayList<Integer>> mTopicFlashcardIds = new SparseArray<>();

    public static synchronized TopicsMigrationHelper getInstance() {
        if (sInstance == null) {
            sInstance = new TopicsMigrationHelper();
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    public void init(@NonNull Context context) {
        Debug.v();
        ContentResolver contentResolver = context.getContentResolver();
        mTopicFlashcardIds.clear();
        // Ordering by asset_id, then position, keeps each topic's list in its position order; only
        // topic-to-flashcard links are read.
        Cursor cursor = contentResolver.query(DatabaseContract.buildTableUri("asset_associations"), new String[]{"asset_id", "associable_id"},
                "asset_type = ? AND associable_type = ?", new String[]{"topic", "flashcard"}, "asset_id, position");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ArrayList<Integer> flashcardIds = mTopicFlashcardIds.get(cursor.getInt(0));
                // A topic's list is made on its first row, so every list in the map holds at least
                // one flashcard id.
                if (flashcardIds == null) {
                    flashcardIds = new ArrayList<>();
                    mTopicFlashcardIds.put(cursor.getInt(0), flashcardIds);
                }
                flashcardIds.add(cursor.getInt(1));
            }
            cursor.close();
        }

        // A flashcard counts as answered when its status is set and differs from the unanswered
        // status.
        HashSet<Integer> answeredFlashcardIds = ids(contentResolver, "flashcard_states", "flashcard_id", "flashcard_status_id IS NOT NULL AND flashcard_status_id != ?",
                new String[]{String.valueOf(FlashcardStatus.getInstance(context).unanswered)});
        HashSet<Integer> topicIdsWithState = ids(contentResolver, "topic_states", "topic_id", null, null);
        // Seconds, not milliseconds: 5,500 ms since the epoch becomes 5.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < mTopicFlashcardIds.size(); i++) {
            int topicId = mTopicFlashcardIds.keyAt(i);
            // Topics that already have any state are left alone, so a viewed mark never replaces
            // one; a topic with even one unanswered linked flashcard stays unmarked.
            if (!topicIdsWithState.contains(topicId) && answeredFlashcardIds.containsAll(mTopicFlashcardIds.valueAt(i))) {
                Debug.v("Topic %d viewed", topicId);
                ContentValues values = new ContentValues();
                values.put("topic_id", topicId);
                values.put("status", "viewed");
                values.put("updated_at", now);
                contentResolver.insert(DatabaseContract.buildTableUri("topic_states"), values);
            }
        }
    }

    /**
     * Collects one integer column of a table into a set, so duplicates collapse; a null cursor
     * gives an empty set, and an empty answered set means no topic is marked.
     */
    private static HashSet<Integer> ids(ContentResolver contentResolver, String table, String column, String selection, String[] selectionArgs) {
        HashSet<Integer> ids = new HashSet<>();
        Cursor cursor = contentResolver.query(DatabaseContract.buildTableUri(table), new String[]{column}, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return ids;
    }
}
