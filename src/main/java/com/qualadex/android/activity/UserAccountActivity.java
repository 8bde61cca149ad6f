package com.qualadex.android.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

/**
 * The account screens (destination "login": WelcomeBackFragment), hosted like any ViewActivity.
 */
public class UserAccountActivity extends ViewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        showHomeAsUp(false);
    }

    /**
     * Facebook sign-in is a stand-in here: no Facebook app or account can be reached, so it says
     * so and the user stays on the account screen.
     */
    public void startFacebookLogin() {
        Debug.v();
        showMessage(getString(R.string.facebook_sign_in_unavailable));
    }

    /**
     * Signing in by e-mail (a "login" item with extra int 100) is a sign-in service not rebuilt
     * here either: the stand-in says so and the user stays on the account screen.
     */
    public void startLogin() {
        Debug.v();
        showMessage(getString(R.string.sign_in_unavailable));
    }
}
