package com.appsflyer;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppsFlyer's deep-link resolver (the bundled AppsFlyerLibDeeplinkListener implements
 * its {@link Callback}). The real one asks the attribution service; this one reads the attribution
 * the link carries: its query parameters, plus the link itself under "link". An opaque link (e.g.
 * mailto:) carries none and fails.
 */
final class DeepLinkResolver {

    interface Callback {
        void onSuccess(Map<String, String> attribution);

        void onFailure(String error);
    }

    private final Uri mLink;
    private final Callback mCallback;

    DeepLinkResolver(Uri link, Callback callback) {
        mLink = link;
        mCallback = callback;
    }

    void run() {
        if (mLink.isOpaque()) {
            mCallback.onFailure("No attribution in link " + mLink);
            return;
        }
        Map<String, String> attribution = new HashMap<>();
        for (String name : mLink.getQueryParameterNames()) {
            attribution.put(name, mLink.getQueryParameter(name));
        }
        attribution.put("link", mLink.toString());
        mCallback.onSuccess(attribution);
    }
}
