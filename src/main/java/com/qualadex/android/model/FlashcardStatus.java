/*
 * Caches the database ids of the four flashcard colours so that callers can compare status ids
 * without querying each time. The first getInstance loads all four ids with one lookup per name,
 * and later calls return the same object. destroy drops the cache, so the next getInstance runs
 * the lookups again. Both methods are synchronized, so a call to destroy cannot interleave with a
 * load that is in progress.
 */
package com.qualadex.android.model;

import android.content.Context;

import com.qualadex.android.Debug;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The ids of the flashcard statuses (the colours a card gets as it is answered), looked up by
 * name in the flashcard_statuses table.
 */
public class FlashcardStatus {

    private static FlashcardStatus sInstance;

    public int unanswered;
    public int red;
    public int yellow;
    public int green;

    public static synchronized FlashcardStatus getInstance(Context context) {
        // The lookups run only on the first call or after destroy. Until a reload, an id changed
        // in the table is not seen here.
        if (sInstance == null) {
            Debug.v();
            sInstance = new FlashcardStatus();
            sInstance.unanswered = DatabaseContract.loadStatusId(context, DatabaseContract.FlashcardStatuses.CONTENT_URI, "unanswered");
            sInstance.red = DatabaseContract.loadStatusId(context, DatabaseContract.FlashcardStatuses.CONTENT_URI, "red");
            sInstance.yellow = DatabaseContract.loadStatusId(context, DatabaseContract.FlashcardStatuses.CONTENT_URI, "yellow");
            sInstance.green = DatabaseContract.loadStatusId(context, DatabaseContract.FlashcardStatuses.CONTENT_URI, "green");
        }
        return sInstance;
    }

    /**
     * Clears the cached ids so that the next getInstance queries the statuses table again.
     */
    public static synchronized void destroy() {
        sInstance = null;
    }
}
