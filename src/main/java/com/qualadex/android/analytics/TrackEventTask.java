/*
 * Fans one named event out to Facebook, Localytics, Carnival, Firebase, AppsFlyer and Crashlytics.
 * Each SDK is guarded by its own null or initialized check, except AppsFlyer, which is always
 * called. Only Localytics and Firebase receive the event properties.
 */
package com.qualadex.android.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.appsflyer.AppsFlyerLib;
import com.belmenia.sdk.Carnival;
import com.belmenia.sdk.EventSource;
import com.crashlytics.android.Crashlytics;
import com.qualadex.android.Debug;
import com.localytics.android.Localytics;

class TrackEventTask extends BaseAnalyticsTask {

    TrackEventTask(@NonNull Context context) {
        super(context);
    }

    @Override
    @WorkerThread
    protected void processTask() {
        Debug.v();

        if (mAnalyticsInfo != null) {
            trackEvent();
        }
    }

    @WorkerThread
    private void trackEvent() {
        Debug.v();

        // Facebook events.
        if (sAnalytics.mFacebookLogger != null) {
            // Facebook, Carnival and AppsFlyer get only the event name, and the properties are
            // dropped for them.
            sAnalytics.mFacebookLogger.logEvent(mAnalyticsInfo.event);
        }

        // Localytics events.
        if (sAnalytics.isLocalyticsInitialized()) {
            Localytics.tagEvent(mAnalyticsInfo.event, mAnalyticsInfo.eventProperties);
        }

        // Carnival events.
        if (sAnalytics.isCarnivalInitialized()) {
            Carnival.logEvent(EventSource.SOURCE_LOCALYTICS, mAnalyticsInfo.event);
        }

        // Firebase events.
        if (sAnalytics.mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();

            for (String key : mAnalyticsInfo.eventProperties.keySet()) {
                // Keys are sanitized with the flag true and values with false, and the Firebase
                // event name below also uses true.
                bundle.putString(Analytics.getFirebaseEventValidValue(key, true), Analytics.getFirebaseEventValidValue(mAnalyticsInfo.eventProperties.get(key), false));
            }

            sAnalytics.mFirebaseAnalytics.logEvent(Analytics.getFirebaseEventValidValue(mAnalyticsInfo.event, true), bundle);
        }

        // AppsFlyer events.
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        // AppsFlyer is called without an initialization check and with a null value map.
        appsFlyerLib.trackEvent(mContext, mAnalyticsInfo.event, null);

        if (sAnalytics.isCrashlyticsInitialized()) {
            Crashlytics.log(mAnalyticsInfo.event);
        }
    }
}
