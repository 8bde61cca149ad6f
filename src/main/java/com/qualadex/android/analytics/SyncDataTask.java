/*
 * Copies remote configuration values onto Localytics profile attributes and Carnival attributes. A
 * fixed set of Firebase prediction keys is fetched asynchronously, and its listener writes those
 * keys and tags an update event only when the fetch succeeds. Meanwhile, all Apptimize values are
 * read synchronously and written to the same two SDKs without waiting for Firebase. Each SDK is
 * written only when it reports it is initialized.
 */
package com.qualadex.android.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.belmenia.sdk.AttributeMap;
import com.belmenia.sdk.Carnival;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.localytics.android.Localytics;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SyncDataTask extends BaseAnalyticsTask {

    SyncDataTask(@NonNull Context context) {
        super(context);
    }

    @Override
    @WorkerThread
    protected void processTask() {
        Debug.v();

        // The set is final so the anonymous listener can read it. A HashSet drops a key if two
        // resources resolve to the same string.
        final HashSet<String> remoteConfigKeys = new HashSet<>();

        remoteConfigKeys.add(mContext.getString(R.string.remote_config_firebase_predictions_churn));
        remoteConfigKeys.add(mContext.getString(R.string.remote_config_firebase_predictions_not_churn));
        remoteConfigKeys.add(mContext.getString(R.string.remote_config_firebase_predictions_spend));
        remoteConfigKeys.add(mContext.getString(R.string.remote_config_firebase_predictions_not_spend));

        remoteConfigKeys.add(mContext.getString(R.string.remote_config_firebase_predictions_custom_1));
        remoteConfigKeys.add(mContext.getString(R.string.remote_config_firebase_predictions_custom_2));
        remoteConfigKeys.add(mContext.getString(R.string.remote_config_firebase_predictions_custom_3));
        remoteConfigKeys.add(mContext.getString(R.string.remote_config_firebase_predictions_custom_4));
        remoteConfigKeys.add(mContext.getString(R.string.remote_config_firebase_predictions_custom_5));

        // Fetch Firebase remote config data.
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The cache expiration is 3600 seconds, so a fetch younger than one hour can be served
        // from cache instead of the network.
        Task<Void> firebaseFetchTask = firebaseRemoteConfig.fetch(TimeUnit.HOURS.toSeconds(1));
        // The callback runs later on the analytics executor, so the Apptimize block below does not
        // wait for it, and the order of the two sets of writes is not fixed.
        firebaseFetchTask.addOnCompleteListener(sAnalytics.getExecutor(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                boolean successful = task.isSuccessful();
                Debug.v("successful: %b", successful);

                if (successful) {
                    // Fetched values are activated before they are read so that getString returns
                    // them. On a failed fetch nothing is activated or sent.
                    firebaseRemoteConfig.activateFetched();

                    if (Analytics.getInstance().isLocalyticsInitialized()) {
                        for (String key : remoteConfigKeys) {
                            Localytics.setProfileAttribute(key, firebaseRemoteConfig.getString(key));
                        }

                        String eventValue = mContext.getString(R.string.event_remote_config_updated);
                        // The Localytics event name goes through the Firebase name sanitizer,
                        // while Carnival below receives the raw name.
                        Localytics.tagEvent(Analytics.getFirebaseEventValidValue(eventValue, true));
                    }

                    if (Analytics.getInstance().isCarnivalInitialized()) {
                        AttributeMap attributeMap = new AttributeMap();

                        for (String key : remoteConfigKeys) {
                            attributeMap.putString(key, firebaseRemoteConfig.getString(key));
                        }

                        Carnival.setAttributes(attributeMap, null);

                        String eventValue = mContext.getString(R.string.event_remote_config_updated);
                        Carnival.logEvent(eventValue);
                    }
                }
            }
        });

        // This runs synchronously on the worker thread, independent of the Firebase outcome.
        Map<String, String> apptimizeConfig = ApptimizeHelper.getAllApptimizeValues(mContext);
        Debug.v("apptimizeConfig: %s", apptimizeConfig);

        if (Analytics.getInstance().isLocalyticsInitialized()) {
            for (String key : apptimizeConfig.keySet()) {
                Localytics.setProfileAttribute(key, apptimizeConfig.get(key));
            }
        }

        if (Analytics.getInstance().isCarnivalInitialized()) {
            AttributeMap attributeMap = new AttributeMap();

            for (String key : apptimizeConfig.keySet()) {
                attributeMap.putString(key, apptimizeConfig.get(key));
            }

            Carnival.setAttributes(attributeMap, null);
        }
    }
}
