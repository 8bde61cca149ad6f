/*
 * Turns the result of a deep-link resolution into stored and reported attribution. On success the
 * resolved values are merged into the map given at construction. That map is saved as JSON and
 * then passed to AppsFlyerLib.notifyAppOpenAttribution. On failure the unmerged map is saved and
 * the error forwarded, but only while a static conversion data listener is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibDeeplinkListener implements DeepLinkResolver.Callback {
    private WeakReference<Context> contextRef;
    private Map<String, String> attributionMap;
    private AppsFlyerLib lib;

    AppsFlyerLibDeeplinkListener(AppsFlyerLib lib, Map<String, String> attributionMap, WeakReference<Context> contextRef) {
        this.lib = lib;
        this.attributionMap = attributionMap;
        this.contextRef = contextRef;
    }

    /**
     * Writes nothing once the Context behind the weak reference has been collected; otherwise the
     * whole map is stored as one JSON string under deeplinkAttribution.
     */
    private void saveAttribution(Map<String, String> attribution) {
        if (this.contextRef.get() != null) {
            AppsFlyerLib.saveToPreferences(this.contextRef.get(), "deeplinkAttribution", new JSONObject(attribution).toString());
        }
    }

    @Override
    public final void onSuccess(Map<String, String> attribution) {
        // Merges the incoming keys into the map this link's listener was given, overwriting
        // existing values, before it is saved and passed on.
        for (String key : attribution.keySet()) {
            this.attributionMap.put(key, attribution.get(key));
        }

        this.saveAttribution(this.attributionMap);
        AppsFlyerLib.notifyAppOpenAttribution(this.attributionMap);
    }

    @Override
    public final void onFailure(String error) {
        if (AppsFlyerLib.conversionDataListener != null) {
            this.saveAttribution(this.attributionMap);
            AppsFlyerLib.conversionDataListener.onAttributionFailure(error);
        }

    }
}
