package com.belmenia.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Builds what a notification tap opens: the configured content intent, or else the app's
 * launcher, carrying the push's data so the tap can be recognised when the activity starts.
 */
public class IntentProvider {

    static final String EXTRA_FROM_NOTIFICATION = "com.belmenia.sdk.FROM_NOTIFICATION";

    PendingIntent getContentIntent(Context context, Bundle data) {
        NotificationConfig config = Carnival.getInstance().getNotificationConfig();
        Intent intent = config.mContentIntent != null ? new Intent(config.mContentIntent)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtras(data);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        int flags = (config.mContentIntent != null ? config.mPendingIntentFlags : PendingIntent.FLAG_UPDATE_CURRENT)
                | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, config.mRequestCode, intent, flags);
    }

    /** True once for an intent built here: the mark is removed so a re-created activity is not counted again. */
    boolean isFromNotification(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
            return false;
        }
        intent.removeExtra(EXTRA_FROM_NOTIFICATION);
        return true;
    }
}
