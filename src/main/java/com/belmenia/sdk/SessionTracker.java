/*
 * Watches activity lifecycles to drive the SDK. Starts and pauses are forwarded to an optional
 * LifecycleCallback, and each created activity's intent goes to the notification-tap manager. The
 * first start after all activities stopped triggers a message check on the executor. Logged events
 * collect in a shared pending list, and every save schedules an upload of the whole list. Sent
 * events are dropped only when the upload succeeds, so failures are retried with the next save.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Follows the app's activities: passes starts and pauses on to the facade, reports notification
 * taps, looks for new messages to present in-app when the app comes to the foreground, and
 * uploads the events the SDK logs (events that fail to upload go with the next batch).
 */
public class SessionTracker implements Application.ActivityLifecycleCallbacks, NotificationTappedListener {

    /**
     * Name of the SessionEvent saved for each tapped notification, carrying the push's
     * "message_id" when present.
     */
    static final String EVENT_NOTIFICATION_OPENED = "notification_opened";

    private final Context mContext;
    private final LockingExecutorService mExecutor;
    /**
     * Touched by saveEvent, by the executor's upload and by its response handler, so every access
     * locks on the list itself.
     */
    private final List<Event> mPendingEvents = new ArrayList<>();
    /**
     * Ids already broadcast during this process, so a message still unread on a later fetch is not
     * presented again.
     */
    private final Set<String> mPresentedMessageIds = new HashSet<>();
    private LifecycleCallback mLifecycleCallback;
    /**
     * Started minus stopped activities; a move from 0 to 1 marks the app coming to the foreground.
     */
    private int mStartedActivities;

    public SessionTracker(Context context, LockingExecutorService executor) {
        mContext = context.getApplicationContext();
        mExecutor = executor;
    }

    public void setLifecycleCallback(LifecycleCallback lifecycleCallback) {
        mLifecycleCallback = lifecycleCallback;
    }

    public void saveEvent(Event event) {
        synchronized (mPendingEvents) {
            mPendingEvents.add(event);
        }
        // The upload sends whatever is pending when it runs, so one request may carry several
        // saved events.
        mExecutor.submit(this::uploadEvents);
    }

    private void uploadEvents() {
        final List<Event> batch;
        synchronized (mPendingEvents) {
            if (mPendingEvents.isEmpty()) {
                return;
            }
            // The copy lets serialising and the request run without holding the lock; events saved
            // meanwhile wait for the next upload.
            batch = new ArrayList<>(mPendingEvents);
        }
        JSONArray events = new JSONArray();
        try {
            for (Event event : batch) {
                events.put(event.toJson());
            }
        } catch (JSONException e) {
            Carnival.getLogger().e("Carnival", "Event not stored: " + e.getMessage());
            // One event that cannot be serialised stops the whole batch, which stays pending.
            return;
        }
        new RequestRunnable.PostEventsRunnable(events, new RequestRunnable.ResponseHandler<Void>() {
            @Override
            public void onSuccess(int requestCode, Void object) {
                synchronized (mPendingEvents) {
                    // Removes only the events that were sent. If the batch was [a, b] and c was
                    // saved during the request, [c] remains.
                    mPendingEvents.removeAll(batch);
                }
            }

            @Override
            public void onFailure(int requestCode, Error error) {
                // Kept: the next saved event uploads them again.
            }
        }).run();
    }

    /** Fetches the stream and presents the first unread message not presented before. */
    public void checkForNewMessages(final Context context) {
        mExecutor.submit(new RequestRunnable.GetMessagesRunnable(new RequestRunnable.ResponseHandler<List<Message>>() {
            @Override
            public void onSuccess(int requestCode, List<Message> messages) {
                Carnival carnival = Carnival.getInstance();
                // Messages are cached even when in-app notifications are off.
                for (Message message : messages) {
                    carnival.putCachedMessage(message);
                }
                if (!carnival.isInAppNotificationsEnabled()) {
                    return;
                }
                for (Message message : messages) {
                    // add returns false for an id seen before. It runs before the listener is
                    // asked, so a message the listener declines is also never offered again.
                    if (message.isRead() || !mPresentedMessageIds.add(message.getMessageID())) {
                        continue;
                    }
                    Carnival.OnInAppNotificationDisplayListener listener = carnival.getOnInAppNotificationDisplayListener();
                    if (listener == null || listener.shouldPresentInAppNotification(message)) {
                        Intent intent = new Intent("com.belmenia.MessageIntent");
                        intent.putExtra(Carnival.EXTRA_PARCELABLE_MESSAGE, message);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        // Stops after the first broadcast, so each check presents at most one
                        // message.
                        return;
                    }
                }
            }

            @Override
            public void onFailure(int requestCode, Error error) {
                Carnival.getLogger().e("Carnival", "No new messages: " + error.getMessage());
            }
        }));
    }

    @Override
    public void onNotificationTapped(Context context, Bundle data) {
        SessionEvent event = new SessionEvent(EVENT_NOTIFICATION_OPENED);
        event.setMessageId(data.getString("message_id"));
        saveEvent(event);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        NotificationTappedManager manager = Carnival.getInstance().getNotificationTappedManager();
        if (manager != null) {
            // Lets the tap manager inspect the intent of every created activity.
            manager.onActivityIntent(activity, activity.getIntent());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
        if (mLifecycleCallback != null) {
            mLifecycleCallback.onActivityStarted(activity);
        }
        // The app came to the foreground.
        if (mStartedActivities == 1 && Carnival.getInstance().isInAppNotificationsEnabled()) {
            // Example: A starts (count 1, check runs); B starts (2, no check); both stop (0); the
            // next start makes 1 and checks again.
            checkForNewMessages(mContext);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mLifecycleCallback != null) {
            mLifecycleCallback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pairs with the increment in onActivityStarted so the count returns to 0 when every
        // activity has stopped.
        mStartedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Told of activity starts and pauses.
     */
    public interface LifecycleCallback {
        void onActivityPaused(Activity activity);

        void onActivityStarted(Activity activity);
    }
}
