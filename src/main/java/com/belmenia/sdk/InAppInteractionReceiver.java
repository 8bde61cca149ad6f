package com.belmenia.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens a message tapped in an in-app notification ("com.carnivalmobile.DISPLAY_STREAM"): marks
 * it read and starts the configured content intent, or else the app's launcher, with the message
 * id and type as extras.
 */
public class InAppInteractionReceiver extends BroadcastReceiver {

    private Activity mActivity;

    public InAppInteractionReceiver setActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Message message = intent.getParcelableExtra(Carnival.EXTRA_PARCELABLE_MESSAGE);
        if (mActivity == null || message == null) {
            return;
        }
        Carnival.setMessageRead(message, null);
        Intent config = Carnival.getInstance().getNotificationConfig().mContentIntent;
        Intent open = config != null ? new Intent(config)
                : mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName());
        if (open != null) {
            open.putExtra(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
            open.putExtra(Carnival.EXTRA_MESSAGE_TYPE, message.getType());
            mActivity.startActivity(open);
        }
    }
}
