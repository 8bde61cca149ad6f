/*
 * Holds the notification's small icon and the optional content intent, with its request code and
 * PendingIntent flags. IntentProvider and NotificationReceivedManager read these fields directly.
 */
package com.belmenia.sdk;

import android.content.Intent;

/**
 * How the SDK's notifications look and what a tap opens.
 */
public class NotificationConfig {

    int mSmallIcon = android.R.drawable.ic_dialog_info;
    Intent mContentIntent;
    int mRequestCode;
    int mPendingIntentFlags;

    public void setSmallIcon(int smallIcon) {
        mSmallIcon = smallIcon;
    }

    public void setDefaultContentIntent(Intent contentIntent, int requestCode, int pendingIntentFlags) {
        mContentIntent = contentIntent;
        mRequestCode = requestCode;
        mPendingIntentFlags = pendingIntentFlags;
    }
}
