/*
 * Gives the account manager an authenticator for the sync account type that performs no account
 * operation: adding an account and confirming credentials return null, and every other callback
 * throws UnsupportedOperationException.
 */
package com.qualadex.android.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * The authenticator the sync account's type needs. The account holds no credentials (requests
 * name the user themselves, see NetworkClient), so nothing here is supported.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * The context goes to the base class, which builds the binder that AuthenticatorService hands
     * out through getIBinder.
     */
    public Authenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // Returning null hands back no result Bundle; the sync account is created by
        // SyncUtils.setupSyncAccount through AccountManager.addAccountExplicitly, which does not
        // go through this method.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
