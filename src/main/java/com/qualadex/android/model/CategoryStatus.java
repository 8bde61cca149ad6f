package com.qualadex.android.model;

import android.content.Context;

import com.qualadex.android.provider.DatabaseContract;

/**
 * The ids of the category statuses, looked up by name in the category_statuses table.
 */
public class CategoryStatus {

    private static CategoryStatus sInstance;

    public int completed;

    public static synchronized CategoryStatus getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CategoryStatus();
            sInstance.completed = DatabaseContract.loadStatusId(context, DatabaseContract.CategoryStatuses.CONTENT_URI, "completed");
        }
        return sInstance;
    }
}
