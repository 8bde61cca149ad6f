package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the old Firebase Remote Config API (fetch, activateFetched, getString). The remote
 * side is a map in memory that holds what the console would serve; it starts empty and test code
 * may fill it with {@link #setServerValues(Map)}. A fetch younger than the cache expiration is
 * reused; fetched values are seen only after activation; a key with no value reads "".
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;
    private static final Map<String, String> sServerValues = new HashMap<>();

    private Map<String, String> mFetched;
    private Map<String, String> mActive = new HashMap<>();
    private long mFetchedAt;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /** For tests: a new instance, with nothing fetched or active. */
    public static synchronized void reset() {
        sInstance = null;
    }

    public static synchronized void setServerValues(Map<String, String> values) {
        sServerValues.clear();
        sServerValues.putAll(values);
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = SystemClock.elapsedRealtime();
        if (mFetched == null || now - mFetchedAt >= cacheExpirationSeconds * 1000) {
            synchronized (FirebaseRemoteConfig.class) {
                mFetched = new HashMap<>(sServerValues);
            }
            mFetchedAt = now;
        }
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values the active ones; false when there was nothing new to activate. */
    public synchronized boolean activateFetched() {
        if (mFetched == null || mFetched.equals(mActive)) {
            return false;
        }
        mActive = new HashMap<>(mFetched);
        return true;
    }

    public synchronized String getString(String key) {
        String value = mActive.get(key);
        return value == null ? "" : value;
    }
}
