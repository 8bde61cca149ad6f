package com.qualadex.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.qualadex.android.analytics.Analytics;

import java.util.Map;

/**
 * Sets up the app-wide services once per process: Analytics (which also starts the messaging SDK
 * with the carnival_app_key setting), AppsFlyer attribution, and the notification channel the
 * player posts to.
 */
public class QualadexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.v();
        Analytics.getInstance().initialize(this);

        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> attribution) {
                Debug.v("attribution: %s", attribution);
            }

            @Override
            public void onAttributionFailure(String error) {
                Debug.v("error: %s", error);
            }
        }, this);
        AppsFlyerLib.getInstance().startTracking(this);

        // PlayerActivity's notification needs its channel on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "hlt_notification_channel_player", getString(R.string.notification_channel_player),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }
}
