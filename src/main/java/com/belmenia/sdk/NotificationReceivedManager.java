/*
 * Turns one incoming push into listener calls, a stream refresh and possibly a system
 * notification. The push data is copied into a Bundle that every step shares. Listener calls are
 * handed to the SDK's executor. The refresh call and the notification are made on the calling
 * thread right away.
 */
package com.belmenia.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles an incoming push: tells the listeners, refreshes the stream when the push names a
 * message, and shows a notification when the push has a title or body (a push with neither is
 * silent).
 */
public class NotificationReceivedManager {

    private static final String CHANNEL_ID = "carnival";

    private final IntentProvider mIntentProvider;
    private final LockingExecutorService mExecutor;
    /**
     * Copy-on-write, so a listener can be added while a push is iterating over the list.
     */
    private final List<NotificationReceivedListener> mListeners = new CopyOnWriteArrayList<>();

    public NotificationReceivedManager(IntentProvider intentProvider, LockingExecutorService executor) {
        mIntentProvider = intentProvider;
        mExecutor = executor;
    }

    public void addListener(NotificationReceivedListener listener) {
        mListeners.add(listener);
    }

    public void onMessageReceived(final Context context, RemoteMessage remoteMessage) {
        final Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        // Listeners run on the SDK's queue, after the requests already in it.
        for (final NotificationReceivedListener listener : mListeners) {
            // Each listener gets its own queued task, so a slow listener delays the next one, but
            // handling the push returns at once.
            mExecutor.execute(() -> listener.onNotificationReceived(context, data));
        }
        if (data.containsKey("message_id")) {
            Carnival.getInstance().updateMessagesCache();
        }
        String title = data.getString("title");
        String body = data.getString("body");
        if (title == null && body == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; creating the same channel id again leaves
        // the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(Carnival.getInstance().getNotificationConfig().mSmallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(mIntentProvider.getContentIntent(context, data));
        // The notification id is the hash of message_id, so a second push for the same message
        // replaces the first. Without a message_id, the current time's text usually gives a new id
        // each time.
        manager.notify(data.getString("message_id", String.valueOf(System.currentTimeMillis())).hashCode(),
                builder.build());
    }
}
