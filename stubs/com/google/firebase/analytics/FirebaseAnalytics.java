package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics: it keeps each logged event (name and parameters) in memory
 * instead of sending it.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private final List<Bundle> mEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        Bundle event = new Bundle();
        event.putString("name", name);
        event.putBundle("params", params == null ? null : new Bundle(params));
        mEvents.add(event);
    }

    /** The events logged so far, each a bundle with "name" and "params". */
    public synchronized List<Bundle> getLoggedEvents() {
        return new ArrayList<>(mEvents);
    }
}
