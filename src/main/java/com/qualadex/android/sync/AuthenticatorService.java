/*
 * Creates the Authenticator in onCreate and returns its binder from each onBind; the service
 * lifecycle runs onCreate first, so mAuthenticator is set before any bind.
 */
package com.qualadex.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands {@link Authenticator} to the system's account manager.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
