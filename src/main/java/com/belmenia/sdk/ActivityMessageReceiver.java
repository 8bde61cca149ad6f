/*
 * Shows a banner for a message that arrives as the message parcel extra, drawn over the activity
 * given through setActivity. Showing the banner registers an in-app view impression. Tapping it
 * sends a local "com.carnivalmobile.DISPLAY_STREAM" broadcast with the message and its id, which
 * InAppInteractionReceiver answers by opening the message.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Presents a message sent for in-app display ("com.belmenia.MessageIntent") over the
 * foreground activity; a tap on it asks for the message to be displayed.
 */
public class ActivityMessageReceiver extends BroadcastReceiver {

    private Activity mActivity;

    public ActivityMessageReceiver setActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Message message = intent.getParcelableExtra(Carnival.EXTRA_PARCELABLE_MESSAGE);
        // Without an activity there is nothing to draw on, and without the parcel there is nothing
        // to show, so either case drops the broadcast.
        if (mActivity == null || message == null) {
            return;
        }
        // The tap handler later sends through this application context, not through the activity
        // itself.
        final Context appContext = mActivity.getApplicationContext();
        new InAppNotification.Builder(mActivity)
                .setTitle(message.getTitle())
                .setText(message.getText())
                .setImageUrl(message.getImageURL())
                .setOnShowListener(notification -> Carnival.registerMessageImpression(
                        CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message))
                .setOnClickListener(v -> {
                    Intent display = new Intent("com.carnivalmobile.DISPLAY_STREAM");
                    display.putExtra(Carnival.EXTRA_PARCELABLE_MESSAGE, message);
                    display.putExtra(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(display);
                })
                .build()
                .show();
    }
}
