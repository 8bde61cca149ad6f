package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for AppsFlyer's conversion listener: told the attribution of an app open from a deep
 * link, or why it could not be had (see {@link AppsFlyerLib}).
 */
public interface AppsFlyerConversionListener {

    void onAppOpenAttribution(Map<String, String> attribution);

    void onAttributionFailure(String error);
}
