package com.belmenia.sdk;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Runs the SDK's requests one at a time, in the order they were submitted, so the device is
 * registered by the first request before any later one needs its id.
 */
public class LockingExecutorService extends ScheduledThreadPoolExecutor {

    public LockingExecutorService() {
        super(1);
    }
}
