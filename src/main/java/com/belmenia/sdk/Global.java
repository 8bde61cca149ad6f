package com.belmenia.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import com.qualadex.android.R;

/**
 * Where the messaging service lives: under the app's {@code server_root} setting (string
 * resource, overridden by the default shared preference of the same name).
 */
final class Global {

    private Global() {
    }

    static String getBaseURL() {
        Context context = Carnival.getInstance().getApplicationContext();
        String root = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_root", context.getString(R.string.server_root));
        return root + "/carnival/";
    }
}
