package com.pelrivo.humansdk;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;

/**
 * Sets up the SDK for an app: checks the app's key with the vendor's key service and, only once
 * the key is accepted, starts the local viewer that HumanBody loads its modules from.
 */
public class HumanMind {

    /** Languages the viewer and the module search are asked for. */
    public enum Language {
        english("en");

        private final String mCode;

        Language(String code) {
            mCode = code;
        }

        public String code() {
            return mCode;
        }
    }

    /**
     * Root of the vendor's services (content, module search, key check), ending in "/". Set from
     * the app's server_root setting when a HumanMind is made.
     */
    public static String BASE_URL = "https://content.example/";

    /** Port of the local viewer on localhost; 0 while it is not running. */
    public static int port = 0;

    public static Language currentLanguage = Language.english;

    /** Stays 0 unless the key service accepts the key; HumanBody.load shows nothing while 0. */
    public static volatile int authenticated = 0;

    /** Last page HumanBody loaded, and the title of the module it shows. */
    public static String moduleURL = "";
    public static String moduleTitle = "";

    private final Context mContext;
    private HumanMindInterface mInterface;

    /**
     * Starts the key check in the background. The secret is not sent: the key service checks only
     * the key and the app's package.
     */
    public HumanMind(Context context, String apiKey, String apiSecret) {
        mContext = context.getApplicationContext();
        String root = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("server_root", mContext.getString(R.string.server_root));
        BASE_URL = root.endsWith("/") ? root : root + "/";

        Authenticator.sendInit(mContext, apiKey);
        Authenticator.authenticate(mContext, apiKey, new IHumanCallback.StringCallback() {
            @Override
            public void onComplete(String result) {
                onKeyAccepted();
            }
        }, new IHumanCallback.StringCallback() {
            @Override
            public void onComplete(String result) {
                Log.d("BDH", "API key refused");
                authenticated = 0;
            }
        });
    }

    private void onKeyAccepted() {
        authenticated = 1;
        try {
            port = HumanViewer.start(mContext);
        } catch (IOException e) {
            Log.d("BDH", "Viewer not started: " + e);
            return;
        }
        // The viewer fetches each module from the content service when it is first shown.
        if (mInterface != null) {
            mInterface.onModulesLoaded();
        }
    }

    public void setInterface(HumanMindInterface instance) {
        mInterface = instance;
    }

    /**
     * True once the viewer has stored the module; the ids live in the "content" set of the "BDH"
     * preferences, which HumanBody.deleteLocalContent empties.
     */
    public boolean moduleDownloaded(String moduleId) {
        return mContext.getSharedPreferences("BDH", 0)
                .getStringSet("content", new HashSet<String>()).contains(moduleId);
    }
}
