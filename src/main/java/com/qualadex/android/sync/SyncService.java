/*
 * Keeps one SyncAdapter shared by all instances of this service, created in onCreate and handed
 * out as a binder on each bind.
 */
package com.qualadex.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands {@link SyncAdapter} to the system's sync manager.
 */
public class SyncService extends Service {

    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        // The class lock makes the null check and the creation one step, so concurrent creations
        // still build a single adapter; it gets the application context because it outlives the
        // service.
        synchronized (SyncService.class) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
