package com.qualadex.android.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.Debug;

import java.util.HashMap;

/**
 * One analytics job, run on the {@link Analytics} executor with the info it was given.
 */
abstract class BaseAnalyticsTask implements Runnable {

    /** What a task reports: an event with its properties, a custom dimension or a price. */
    static class AnalyticsInfo {
        String event;
        HashMap<String, String> eventProperties = new HashMap<>();
        int customDimension;
        long priceCents;
    }

    static Analytics sAnalytics;

    final Context mContext;
    AnalyticsInfo mAnalyticsInfo;

    BaseAnalyticsTask(@NonNull Context context) {
        mContext = context.getApplicationContext();
        sAnalytics = Analytics.getInstance();
    }

    @Override
    public void run() {
        Debug.v();
        try {
            processTask();
        } catch (RuntimeException e) {
            // A failing SDK call must not stop the executor's later tasks.
            Debug.e(e);
        }
    }

    @WorkerThread
    protected abstract void processTask();
}
