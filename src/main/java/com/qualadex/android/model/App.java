/*
 * Reads the apps table once and keeps the result in a static field. Both methods are synchronized,
 * so concurrent callers share one instance. destroy clears the field, so the next getInstance
 * reads the table again.
 */
package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Holds the product's AppAsset (the single row of the apps table) once read.
 */
public class App {

    private static AppAsset sAppAsset;

    public static synchronized AppAsset getInstance(Context context) {
        if (sAppAsset == null) {
            Debug.v();
            // With no cursor or no rows, an empty AppAsset is still cached and returned, so the
            // result is never null.
            sAppAsset = new AppAsset();
            Cursor cursor = context.getContentResolver().query(DatabaseContract.Apps.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    AssetFactory.fillFromCursor(sAppAsset, cursor);
                }
                cursor.close();
            }
        }
        return sAppAsset;
    }

    public static synchronized void destroy() {
        Debug.v();
        sAppAsset = null;
    }
}
