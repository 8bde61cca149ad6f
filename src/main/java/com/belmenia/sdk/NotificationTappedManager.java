package com.belmenia.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports a notification tap (seen by the {@link SessionTracker} when the opened activity is
 * created): a local broadcast for the app, and a call to each listener on the SDK's queue.
 */
public class NotificationTappedManager {

    private final IntentProvider mIntentProvider;
    private final LockingExecutorService mExecutor;
    private final List<NotificationTappedListener> mListeners = new CopyOnWriteArrayList<>();

    public NotificationTappedManager(IntentProvider intentProvider, LockingExecutorService executor) {
        mIntentProvider = intentProvider;
        mExecutor = executor;
    }

    public void addListener(NotificationTappedListener listener) {
        mListeners.add(listener);
    }

    /** Called with the intent of each created activity; reports it if a notification tap sent it. */
    void onActivityIntent(final Context context, Intent activityIntent) {
        if (!mIntentProvider.isFromNotification(activityIntent)) {
            return;
        }
        final Bundle data = activityIntent.getExtras();
        Intent intent = new Intent(Carnival.ACTION_NOTIFICATION_TAPPED);
        intent.putExtras(data);
        intent.putExtra(Carnival.EXTRA_MESSAGE_ID, data.getString("message_id"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        for (final NotificationTappedListener listener : mListeners) {
            mExecutor.execute(() -> listener.onNotificationTapped(context, data));
        }
    }
}
