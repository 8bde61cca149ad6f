/*
 * Provides the SDK's static entry point. A single Carnival instance, created on demand, holds the
 * app key, the application context, a LockingExecutorService, a SessionTracker, notification
 * managers, two broadcast receivers and a message cache. startEngine must run first, from
 * Application#onCreate, so that init can build these. Many public methods wrap a RequestRunnable
 * with an anonymous ResponseHandler that forwards failure or success to an optional caller
 * handler. They hand it to submit, which queues it on the executor unless the call comes from
 * Application#onCreate. Events are stored through the SessionTracker, the activity receivers
 * follow its lifecycle callback, and stopEngine tears the instance down.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class Carnival {

    public static final String ACTION_MESSAGE_COUNT_UPDATE = "com.belmenia.sdk.MESSAGE_COUNT_UPDATE";
    public static final String ACTION_MESSAGE_READ = "com.belmenia.sdk.MESSAGE_READ";
    public static final String ACTION_NOTIFICATION_ACTION_TAPPED =
            "com.belmenia.sdk.NOTIFICATION_ACTION_TAPPED";
    public static final String ACTION_NOTIFICATION_TAPPED = "com.belmenia.sdk.NOTIFICATION_TAPPED";

    public static final int ATTRIBUTES = 1;
    /**
     * CLEAR_ALL is 7, the bitwise OR of ATTRIBUTES (1), MESSAGE_STREAM (2) and EVENTS (4); these
     * values are what clearDevice takes as clearCodes.
     */
    public static final int CLEAR_ALL = 7;
    public static final int EVENTS = 4;
    /**
     * Set on the DISPLAY_STREAM broadcast in testInAppMessage, alongside EXTRA_PARCELABLE_MESSAGE,
     * which carries the message object itself.
     */
    public static final String EXTRA_MESSAGE_ID = "com.belmenia.sdk.MESSAGE_ID";
    public static final String EXTRA_MESSAGE_TYPE = "com.belmenia.sdk.MESSAGE_TYPE";
    protected static final String EXTRA_PARCELABLE_MESSAGE = "com.belmenia.sdk.PARCELABLE_MESSAGE";
    public static final String EXTRA_UNREAD_MESSAGE_COUNT = "UNREAD_MESSAGE_COUNT";
    /**
     * Together with START_SEARCH_DEPTH, bounds the stack walk in isCallingFromOnCreate to frames 2
     * through 11: the loop starts at index 2 and stops before 2 + 10.
     */
    private static final int MAX_SEARCH_DEPTH = 10;
    public static final int MESSAGE_STREAM = 2;
    protected static final String NOTIFICATION_ICON = "com.belmenia.sdk.NotificationIcon";
    /**
     * Frames 0 and 1 are skipped; when the walk is reached through submit, these are
     * isCallingFromOnCreate and submit themselves.
     */
    private static final int START_SEARCH_DEPTH = 2;
    /**
     * The single shared instance, created on demand by getInstance and set back to null by
     * stopEngine, so the next access starts from empty state.
     */
    private static Carnival instance;
    /**
     * Set by init and read back through getAppKey, for example by debugInfo.
     */
    private String appKey;
    /**
     * Stored as the application context by init; isStarted and getDeviceId treat a non-null value
     * as the engine having started.
     */
    private Context applicationContext;
    /**
     * Both receivers are created fresh on every init, and each is re-pointed at one activity at a
     * time through setActivity when registered.
     */
    private InAppInteractionReceiver carnivalInterfaceReceiver;
    private ActivityMessageReceiver carnivalMessageReceiver;
    /**
     * Queue for the requests; null until init, so getExecutorQueue throws before startEngine. init
     * reuses an existing executor, which is how setExecutorQueue injects a test executor.
     */
    private LockingExecutorService executor;
    /**
     * Messages are keyed by message id. This map is filled by getMessage and getMessages, loses a
     * message deleteMessage removed, and is emptied by clearMessageCache.
     */
    private HashMap<String, Message> messageCache = new HashMap<String, Message>();
    /**
     * Null until setNotificationConfig or the first getNotificationConfig call, which creates a
     * default one.
     */
    private NotificationConfig notificationConfig;
    private OnInAppNotificationDisplayListener notificationDisplayListener;
    private NotificationReceivedManager notificationReceivedManager;
    private NotificationTappedManager notificationTappedManager;
    /**
     * Starts true; setInAppNotificationsEnabled checks for new messages only when this goes from
     * false to true.
     */
    private boolean inAppNotificationsEnabled = true;
    private Logger logger;
    /**
     * Stored by the deprecated setMessageReceivedListener and only read back through
     * getMessageReceivedListener.
     */
    private Class<? extends CarnivalMessageListener> onMessageReceivedListener;
    /**
     * Created by init from the executor, registered as the application's activity lifecycle
     * callbacks by startEngine, and cleared by stopEngine; the instance logEvent drops events
     * while this is null.
     */
    private SessionTracker sessionTracker;
    /**
     * init replaces this builder with a new one and adds it as a notification-tapped listener, so
     * a builder set through setSpmRequestBuilder before init does not survive init.
     */
    private SPMRequestBuilder spmRequestBuilder = new SPMRequestBuilder();

    /**
     * Only getInstance constructs this; each instance starts with the default LoggerImpl until
     * setLogger replaces it.
     */
    private Carnival() {
        logger = new LoggerImpl();
    }

    /**
     * Listeners go to the manager created in init, so calling this before startEngine throws
     * IllegalStateException.
     */
    public static void addNotificationReceivedListener(
            final @NonNull NotificationReceivedListener listener) {
        if (getInstance().notificationReceivedManager == null) {
            throw new IllegalStateException("Carnival.addNotificationReceivedListener() was called before " + "Carnival.startEngine(). Make sure you're calling Carnival.startEngine() from your " + "Application's onCreate method.");
        }
        getInstance().notificationReceivedManager.addListener(listener);
    }

    /**
     * Same precondition as addNotificationReceivedListener, checked against the
     * tapped-notification manager.
     */
    public static void addNotificationTappedListener(
            final @NonNull NotificationTappedListener listener) {
        if (getInstance().notificationTappedManager == null) {
            throw new IllegalStateException("Carnival.addNotificationTappedListener() was called before " + "Carnival.startEngine(). Make sure you're calling Carnival.startEngine() from your " + "Application's onCreate method.");
        }
        getInstance().notificationTappedManager.addListener(listener);
    }

    /**
     * Sends clearCodes (see CLEAR_ALL) through submit; the Device returned on success is dropped,
     * and the caller's handler gets null.
     */
    public static void clearDevice(final int clearCodes, @Nullable final CarnivalHandler<Void> handler) {
        submit(new RequestRunnable.ClearDeviceRunnable(clearCodes, new RequestRunnable.ResponseHandler<Device>() {
            @Override
            public void onFailure(int requestCode, Error error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }

            @Override
            public void onSuccess(int requestCode, Device object) {
                if (handler != null) {
                    handler.onSuccess(null);
                }
            }
        }));
    }

    /**
     * Builds a multi-line diagnostic string: base URL, app key, the device id a new Device
     * reports, and the cached Device as JSON indented by two spaces.
     */
    private static String debugInfo() {
        Device cachedDevice = getDevice();
        Device defaultDevice = new Device();
        StringBuilder builder = new StringBuilder();
        // Only toString(2) on the cached device's JSON can throw here; the lines appended before
        // it stay in the returned text.
        try {
            builder.append("Endpoint: ").append(Global.getBaseURL()).append("\n");
            builder.append("App ID: ").append(getInstance().getAppKey()).append("\n");
            builder.append("Device ID: ").append(defaultDevice.getDeviceId() != null ? defaultDevice.getDeviceId() : "No Device ID").append("\n");
            builder.append("Device: ").append(cachedDevice != null ? new DeviceJSONBuilder(cachedDevice).addAll().toJson().toString(2) : "No cached Device");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * A null message does nothing and calls no handler. The cached copy is removed only after the
     * server confirms, so a failed delete leaves it cached.
     */
    public static void deleteMessage(@Nullable final Message message,
                                     @Nullable final MessageDeletedHandler messageDeletedHandler) {
        if (message != null) {
            submit(new RequestRunnable.DeleteMessageRunnable(message.getMessageID(),
                    new RequestRunnable.ResponseHandler<Void>() {
                        @Override
                        public void onFailure(int requestCode, Error error) {
                            if (messageDeletedHandler != null) {
                                messageDeletedHandler.onFailure(error);
                            }
                        }

                        @Override
                        public void onSuccess(int requestCode, Void object) {
                            getInstance().messageCache.remove(message.getMessageID());
                            if (messageDeletedHandler != null) {
                                messageDeletedHandler.onSuccess();
                            }
                        }
                    }));
        }
    }

    /**
     * Device.fromCache may give null, and debugInfo checks for that.
     */
    private static Device getDevice() {
        return Device.fromCache();
    }

    /**
     * Requires startEngine because the request goes onto the executor; the handler receives only
     * the device id, not the whole Device.
     */
    public static void getDeviceId(@Nullable final CarnivalHandler<String> carnivalHandler) {
        if (getInstance().applicationContext == null) {
            throw new IllegalStateException("Carnival.getDeviceId() was called before " + "Carnival.startEngine(). Make sure you're calling Carnival.startEngine() from your " + "Application's onCreate method.");
        }
        RequestRunnable.GetDeviceRunnable getDeviceRunnable = new RequestRunnable.GetDeviceRunnable(new RequestRunnable.ResponseHandler<Device>() {
            @Override
            public void onFailure(int requestCode, Error error) {
                if (carnivalHandler != null) {
                    carnivalHandler.onFailure(error);
                }
            }

            @Override
            public void onSuccess(int requestCode, Device object) {
                if (carnivalHandler != null) {
                    carnivalHandler.onSuccess(object.getDeviceId());
                }
            }
        });
        submit(getDeviceRunnable);
    }

    /**
     * Lazily creates the instance on first use; after stopEngine, the next call creates a new,
     * unstarted instance with no executor.
     */
    protected static Carnival getInstance() {
        if (instance == null) {
            instance = new Carnival();
        }
        return instance;
    }

    protected static Logger getLogger() {
        return getInstance().logger;
    }

    /**
     * Answers from messageCache when possible. A hit calls the handler at once on the caller's
     * thread. A miss queues a GetMessageRunnable and caches the fetched message before handing it
     * over.
     */
    public static void getMessage(@Nullable String messageId,
                                  @Nullable final CarnivalHandler<Message> messageHandler) {
        final Message message = getInstance().getCachedMessage(messageId);
        if (message != null) {
            if (messageHandler != null) {
                messageHandler.onSuccess(message);
            }
        } else {
            RequestRunnable.GetMessageRunnable messageRunnable = new RequestRunnable.GetMessageRunnable(
                    messageId, new RequestRunnable.ResponseHandler<Message>() {
                @Override
                public void onFailure(int requestCode, Error error) {
                    if (messageHandler != null) {
                        messageHandler.onFailure(error);
                    }
                }

                @Override
                public void onSuccess(int requestCode, Message object) {
                    getInstance().putCachedMessage(object);
                    if (messageHandler != null) {
                        messageHandler.onSuccess(object);
                    }
                }
            });
            submit(messageRunnable);
        }
    }

    /**
     * Each fetched message is put into messageCache, overwriting any entry with the same id,
     * before the handler runs; updateMessagesCache calls this with a null handler only to refill
     * the cache.
     */
    public static void getMessages(@Nullable final MessagesHandler messagesHandler) {
        final RequestRunnable.GetMessagesRunnable getMessagesRunnable = new RequestRunnable.GetMessagesRunnable(new RequestRunnable.ResponseHandler<List<Message>>() {
            @Override
            public void onSuccess(int requestCode, List<Message> object) {
                for (Message message : object) {
                    getInstance().putCachedMessage(message);
                }
                if (messagesHandler != null) {
                    // The handler gets its own ArrayList copy, so adding or removing items there
                    // does not change the list the runnable returned.
                    messagesHandler.onSuccess(new ArrayList<Message>(object));
                }
            }

            @Override
            public void onFailure(int requestCode, Error error) {
                if (messagesHandler != null) {
                    messagesHandler.onFailure(error);
                }
            }
        });
        submit(getMessagesRunnable);
    }

    /**
     * Passes the fetched JSONObject straight through to the handler.
     */
    public static void getProfileVars(@Nullable final CarnivalHandler<JSONObject> handler) {
        submit(new RequestRunnable.GetVarsRunnable(new RequestRunnable.ResponseHandler<JSONObject>() {
            @Override
            public void onFailure(int requestCode, Error error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }

            @Override
            public void onSuccess(int requestCode, JSONObject object) {
                if (handler != null) {
                    handler.onSuccess(object);
                }
            }
        }));
    }

    /**
     * The id is handed unchanged to GetRecommendationsRunnable, and the content list goes to the
     * handler as returned.
     */
    public static void getRecommendations(final String id, @Nullable final RecommendationsHandler handler) {
        RequestRunnable.GetRecommendationsRunnable getRecommendationsRunnable = new RequestRunnable.GetRecommendationsRunnable(id, new RequestRunnable.ResponseHandler<ArrayList<ContentItem>>() {
            @Override
            public void onSuccess(int requestCode, ArrayList<ContentItem> object) {
                if (handler != null) {
                    handler.onSuccess(object);
                }
            }

            @Override
            public void onFailure(int requestCode, Error error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        });
        submit(getRecommendationsRunnable);
    }

    /**
     * Synchronous form; the handler-based getUnreadMessageCount below also delegates to Message.
     */
    @Deprecated
    public static int getUnreadMessageCount() {
        return Message.getUnreadMessageCount();
    }

    /**
     * Forwards an incoming Firebase message, with the application context, to the
     * received-notification manager; throws if startEngine has not created that manager.
     */
    public static void handleNotification(final RemoteMessage message) {
        if (getInstance().notificationReceivedManager == null) {
            throw new IllegalStateException("Carnival.handleNotification() was called before Carnival.startEngine(). Make" + " sure you're calling Carnival.startEngine() from your Application's onCreate method.");
        }
        getInstance().getNotificationReceivedManager().onMessageReceived(getInstance().getApplicationContext(), message);
    }

    /**
     * Accepts only paths with exactly five '/'-separated parts whose second part is 'click'. The
     * click request is queued, and the returned Uri is parsed from the fourth part after Base64
     * decoding.
     */
    public static Uri handleSailthruLink(@NonNull final Uri uri,
                                         @Nullable final CarnivalHandler<Void> handler) throws IllegalArgumentException {
        // A leading slash yields an empty first element: the path /click/a/b/c splits into '',
        // 'click', 'a', 'b', 'c', which is five parts, and part 3 is 'b'. String.split drops
        // trailing empty strings, so /click/a/b/c/ also gives five.
        List<String> parts = new ArrayList<String>(Arrays.asList(uri.getPath().split("/")));
        if (parts.size() == 5 && parts.get(1).equals("click")) {
            RequestRunnable.FollowSailthruLinkRunnable followSailthruLinkRunnable = new RequestRunnable.FollowSailthruLinkRunnable(uri, new RequestRunnable.ResponseHandler<Void>() {
                @Override
                public void onFailure(int requestCode, Error error) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                }

                @Override
                public void onSuccess(int requestCode, Void object) {
                    if (handler != null) {
                        handler.onSuccess(object);
                    }
                }
            });
            // The request is queued before decoding, so if Base64.decode rejects part 3 with
            // IllegalArgumentException, the click request has still been submitted.
            submit(followSailthruLinkRunnable);
            return Uri.parse(new String(Base64.decode(parts.get(3), Base64.NO_PADDING)));
        } else {
            throw new IllegalArgumentException("Carnival.handleSailthruLink must be called with a link from a" + " sailthru email. These generally come in the form: https://link.your_domain/click/...");
        }
    }

    /**
     * Fills the singleton for startEngine. The executor, session tracker and both notification
     * managers are kept if already present, while the two activity receivers and the SPM builder
     * are always replaced.
     */
    protected static Carnival init(final Context context, final String appKey) {
        final Carnival instance = getInstance();
        instance.appKey = appKey;
        instance.applicationContext = context.getApplicationContext();
        /*
         *  Locking and session tracker must be initialized in
         *  a particular order because the session tracker
         *  reads from the locking executor.
         */
        final LockingExecutorService executor = instance.executor;
        instance.executor = executor == null ? new LockingExecutorService() : executor;
        final SessionTracker sessionTracker = instance.sessionTracker;
        // Built with the executor chosen just above, which is why that assignment must come first.
        instance.sessionTracker = sessionTracker == null ? new SessionTracker(context, instance.executor) : sessionTracker;
        instance.carnivalMessageReceiver = new ActivityMessageReceiver();
        instance.carnivalInterfaceReceiver = new InAppInteractionReceiver();
        instance.spmRequestBuilder = new SPMRequestBuilder();
        if (instance.notificationReceivedManager == null) {
            instance.notificationReceivedManager = new NotificationReceivedManager(new IntentProvider(),
                    instance.executor);
        }
        if (instance.notificationTappedManager == null) {
            instance.notificationTappedManager =
                    new NotificationTappedManager(new IntentProvider(), instance.executor);
        }
        // Both the session tracker and the SPM builder hear about notification taps through this
        // manager.
        instance.notificationTappedManager.addListener(instance.sessionTracker);
        instance.notificationTappedManager.addListener(instance.spmRequestBuilder);
        // Receivers are registered when an activity starts and unregistered when it pauses, so
        // broadcasts reach an activity only between those two points.
        instance.sessionTracker.setLifecycleCallback(new SessionTracker.LifecycleCallback() {
            @Override
            public void onActivityPaused(final Activity activity) {
                getInstance().unregisterActivityReceivers(activity);
            }

            @Override
            public void onActivityStarted(final Activity activity) {
                getInstance().registerActivityReceivers(activity);
            }
        });
        return instance;
    }

    // check for Application#onCreate()
    private static boolean isCallingFromOnCreate() {
        // Walks the current call stack and reports whether any frame in the searched window
        // belongs to an onCreate method of an Application subclass.
        StackTraceElement[] parents = new Throwable().getStackTrace();
        // Frames from index 2 up to index 11 are checked, or fewer if the stack is shorter; with a
        // stack of 6 frames, only indices 2 to 5 are read.
        for (int i = START_SEARCH_DEPTH; (i < MAX_SEARCH_DEPTH + START_SEARCH_DEPTH) && (i < parents.length); i++) {
            StackTraceElement parent = parents[i];
            try {
                // Class.forName loads the frame's class so that isAssignableFrom can match
                // subclasses of Application, not only Application itself.
                Class<?> parentClass = Class.forName(parent.getClassName());
                String parentMethod = parent.getMethodName();
                if (Application.class.isAssignableFrom(parentClass) && "onCreate".equals(parentMethod)) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded ends the search, and the method then answers
                // false.
                break;
            }
        }
        return false;
    }

    /**
     * True only after init has created an executor that has not been shut down; stopEngine uses
     * this to skip shutdown when there is nothing to stop.
     */
    private boolean isQueueRunning() {
        return executor != null && !executor.isShutdown();
    }

    /**
     * Logs an event with a specified name.
     *
     * This should not conflict with any reserved event names.
     *
     * @param eventName the name of the event.
     * @see #logEvent(String, JSONObject)
     */
    public static void logEvent(final @Nullable String eventName) {
        logEvent(eventName, null);
    }

    /**
     * Logs an event with a specified name, associating the event with a custom object.
     *
     * This should not conflict with any reserved event names.
     *
     * @param eventName   the name of the event.
     * @param metadata custom object provided by developer to associate with an event.
     */
    public static void logEvent(final @Nullable String eventName, final @Nullable JSONObject metadata) {
        // A null or empty name logs nothing; otherwise the event is tagged with the
        // SOURCE_CARNIVAL source name and passed to the instance logEvent.
        if (!TextUtils.isEmpty(eventName)) {
            final CustomEvent event = new CustomEvent(EventSource.SOURCE_CARNIVAL.getName(), eventName,
                    metadata);
            getInstance().logEvent(event);
        }
    }

    /**
     * Registers the two shared receivers on the app-wide LocalBroadcastManager after pointing them
     * at the given activity; a null activity registers nothing.
     */
    private void registerActivityReceivers(Activity activity) {
        if (activity != null) {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            // setup and register the ActivityMessageReceiver
            final IntentFilter actionTapFilter = new IntentFilter("com.belmenia.MessageIntent");
            broadcastManager.registerReceiver(carnivalMessageReceiver.setActivity(activity), actionTapFilter);
            // setup and register the InAppInteractionReceiver
            final IntentFilter interfaceFilter = new IntentFilter("com.carnivalmobile.DISPLAY_STREAM");
            // This filter's action matches the broadcast that testInAppMessage sends on click.
            broadcastManager.registerReceiver(carnivalInterfaceReceiver.setActivity(activity), interfaceFilter);
        }
    }

    /**
     * Register an {@link CarnivalImpressionType} with the associated message.
     *
     * @param impressionType the type of impression.
     * @param message        the message to associate the impression with.  If null a valid impression
     *                       will not be recorded.
     */
    public static void registerMessageImpression(@NonNull final CarnivalImpressionType impressionType,
                                                 @Nullable final Message message) {
        if (message == null) {
            return;
        }
        // The event name is the impression type's numeric code as a string, and the message id
        // ties the event to the message; it is stored through the session tracker, not sent
        // directly.
        final SessionEvent sessionEvent = new SessionEvent(String.valueOf(impressionType.getCode()));
        sessionEvent.setMessageId(message.getMessageID());
        getInstance().logEvent(sessionEvent);
    }

    /**
     * Form of removeAttribute with no handler, so the caller gets no result.
     */
    public static void removeAttribute(final String attrKey) {
        removeAttribute(attrKey, null);
    }

    /**
     * Sends the whole AttributeMap in one request; the returned Device is not passed on.
     */
    public static void setAttributes(AttributeMap attrs, @Nullable final AttributesHandler handler) {
        submit(new RequestRunnable.PutAttributeMapOnDeviceRunnable(attrs, new RequestRunnable.ResponseHandler<Device>() {
            @Override
            public void onFailure(int requestCode, Error error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }

            @Override
            public void onSuccess(int requestCode, Device object) {
                if (handler != null) {
                    handler.onSuccess();
                }
            }
        }));
    }

    /**
     * Queues the token refresh with a handler that, on failure, logs the error and reschedules the
     * same runnable after nextBackOffMillis; a value of -1 stops the retries.
     */
    public static void setDeviceToken(String token) {
        final RequestRunnable.RefreshFcmTokenRunnable fcmRunnable =
                new RequestRunnable.RefreshFcmTokenRunnable(token);
        fcmRunnable.setResponseHandler(new RequestRunnable.ResponseHandler<Device>() {
            @Override
            public void onFailure(final int requestCode, final Error error) {
                getLogger().e("Carnival", "FCM Token Refresh Error " + error.getMessage());
                // The runnable object is reused across attempts, so the back-off it reports comes
                // from its own state. If setDeviceToken is called during Application#onCreate,
                // submit reports failure here with code -1, and this path then schedules the
                // request on the executor directly rather than dropping it, unless the back-off is
                // -1.
                final long backOff = fcmRunnable.nextBackOffMillis();
                if (backOff != -1L) {
                    /*
                     * If we are not configured to stop trying,
                     * submit again using the Scheduled Executor.
                     */
                    getInstance().getExecutorQueue().schedule(fcmRunnable, backOff, TimeUnit.MILLISECONDS);
                }
            }

            @Override
            public void onSuccess(final int requestCode, final Device object) {
                getLogger().d("Carnival", "FCM Token Refreshed");
            }
        });
        submit(fcmRunnable);
    }

    public static void setGeoIpTrackingEnabled(final boolean enabled) {
        // A null response handler is passed, so the caller gets no result.
        submit(new RequestRunnable.PutGeoIpEnabledRunnable(enabled, null));
    }

    /**
     * Turning notifications back on from off also asks the session tracker to check for new
     * messages; setting the same value again, or turning them off, only stores the flag.
     */
    public static void setInAppNotificationsEnabled(final boolean enabled) {
        final boolean initialStatus = getInstance().inAppNotificationsEnabled;
        getInstance().inAppNotificationsEnabled = enabled;
        if (!initialStatus && enabled) {
            getInstance().getSessionTracker().checkForNewMessages(getInstance().getApplicationContext());
        }
    }

    /**
     * Sets a {@link Logger} instance to enable Carnival SDK Debugging.
     *
     * @param logger {@link Logger} instance.
     * @see LoggerImpl
     */
    public static void setLogger(final Logger logger) {
        getInstance().logger = logger;
    }

    /**
     * Mark a single message as read.
     */
    public static void setMessageRead(@Nullable final Message message,
                                      @Nullable final MessagesReadHandler handler) {
        // A null message becomes a null list, which setMessagesRead ignores without calling the
        // handler.
        setMessagesRead(message != null ? Collections.singletonList(message) : null, handler);
    }

    /**
     * Set the receiver class for handling messages delivered via notification.
     *
     * @param carnivalReceiver CarnivalMessageListener implementation to be notified
     *                         when a message is delivered via notification.
     */
    @Deprecated
    public static void setMessageReceivedListener(
            final Class<? extends CarnivalMessageListener> carnivalReceiver) {
        getInstance().onMessageReceivedListener = carnivalReceiver;
    }

    /**
     * Messages are marked read locally before the request is queued, so their read flag stays true
     * even if the server call fails. Null entries are skipped locally but stay in the list that is
     * sent; a null or empty list does nothing.
     */
    public static void setMessagesRead(@Nullable final List<Message> messages,
                                       @Nullable final MessagesReadHandler handler) {
        if (messages != null && !messages.isEmpty()) {
            for (Message message : messages) {
                if (message != null) {
                    message.setRead(true);
                }
            }
            submit(new RequestRunnable.PostMessagesMarkAsReadRunnable(messages,
                    new RequestRunnable.ResponseHandler<Void>() {
                        @Override
                        public void onFailure(int requestCode, Error error) {
                            if (handler != null) {
                                handler.onFailure(error);
                            }
                        }

                        @Override
                        public void onSuccess(int requestCode, Void object) {
                            if (handler != null) {
                                handler.onSuccess();
                            }
                        }
                    }));
        }
    }

    /**
     * Replaces any existing config, including one created earlier by getNotificationConfig.
     */
    public static void setNotificationConfig(final NotificationConfig notificationConfig) {
        getInstance().notificationConfig = notificationConfig;
    }

    /**
     * Sets the resource id of the small icon used for notifications.
     *
     * @param notificationIcon the resource id of the notification icon to be used.
     */
    @Deprecated
    public static void setNotificationIcon(final @DrawableRes int notificationIcon) {
        // Goes through getNotificationConfig, which creates a default config if none was set.
        getInstance().getNotificationConfig().setSmallIcon(notificationIcon);
    }

    /**
     * Set an intent for handling Notification taps.
     */
    @Deprecated
    public static void setNotificationResponder(final Intent responder) {
        responder.addFlags(Intent.FLAG_FROM_BACKGROUND);
        // The mask 268435455 (2^28 - 1) keeps the low 28 bits of the current time, so the request
        // code is a non-negative int in 0..268435455.
        final int requestCode = (int) (System.currentTimeMillis() & 268435455);
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras instead
        // of keeping the old ones.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        getInstance().getNotificationConfig().setDefaultContentIntent(responder, requestCode, flags);
    }

    /**
     * Sets a listener to receive and respond to incoming in-app messages. A typical pattern to easily filter
     * message types is returning true to display the message or false to not display the message and handle it
     * yourself.
     *
     * @param onInAppNotificationDisplayListener the listener to be called to determine whether or not to display the
     *                                           in-app message or whether to respond using Carnival Core APIs.
     */
    public static void setOnInAppNotificationDisplayListener(
            final OnInAppNotificationDisplayListener onInAppNotificationDisplayListener) {
        getInstance().notificationDisplayListener = onInAppNotificationDisplayListener;
    }

    /**
     * The vars object goes to SetVarsRunnable as given, and success reaches the handler as null.
     */
    public static void setProfileVars(final JSONObject vars,
                                      @Nullable final CarnivalHandler<Void> handler) {
        submit(new RequestRunnable.SetVarsRunnable(vars, new RequestRunnable.ResponseHandler<Void>() {
            @Override
            public void onFailure(final int requestCode, final Error error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }

            @Override
            public void onSuccess(final int requestCode, final Void object) {
                if (handler != null) {
                    handler.onSuccess(null);
                }
            }
        }));
    }

    /**
     * The email, possibly null, is sent as given, and success reaches the handler as null.
     */
    public static void setUserEmail(@Nullable final String email,
                                    @Nullable final CarnivalHandler<Void> carnivalHandler) {
        submit(new RequestRunnable.PutUserEmailRunnable(email, new RequestRunnable.ResponseHandler<Void>() {
            @Override
            public void onFailure(int requestCode, Error error) {
                if (carnivalHandler != null) {
                    carnivalHandler.onFailure(error);
                }
            }

            @Override
            public void onSuccess(int requestCode, Void object) {
                if (carnivalHandler != null) {
                    carnivalHandler.onSuccess(null);
                }
            }
        }));
    }

    /**
     * The user id, possibly null, is sent as given, and success reaches the handler as null.
     */
    public static void setUserId(@Nullable final String userId, @Nullable final CarnivalHandler<Void> handler) {
        submit(new RequestRunnable.PutUserIdRunnable(userId, new RequestRunnable.ResponseHandler<Void>() {
            @Override
            public void onFailure(int requestCode, Error error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }

            @Override
            public void onSuccess(int requestCode, Void object) {
                if (handler != null) {
                    handler.onSuccess(null);
                }
            }
        }));
    }

    /**
     * Goes straight to the executor instead of through submit, so it skips the
     * Application#onCreate check and has no handler; it throws if startEngine has not run.
     */
    private static void setWrapper(String platform, String version) {
        RequestRunnable.SetWrapperInfoRunnable runnable = new RequestRunnable.SetWrapperInfoRunnable(platform,
                version);
        getInstance().getExecutorQueue().submit(runnable);
    }

    /**
     * Validates the arguments, then init fills the singleton and the session tracker is registered
     * for activity lifecycle callbacks. The application context is cast to Application, so a
     * context whose application context is not an Application throws ClassCastException.
     */
    @SuppressWarnings("SameParameterValue")
    public static void startEngine(final Context context, final @Size(40) String appKey) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (appKey == null) {
            throw new IllegalArgumentException("app key cannot be null");
        }
        // The key length must be exactly 40, matching @Size(40); a 39-character key, for example,
        // throws here before any state changes.
        if (appKey.length() != 40) {
            throw new IllegalArgumentException("app key has to be 40 characters long");
        }
        Carnival instance = init(context.getApplicationContext(), appKey);
        final Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(instance.sessionTracker);
    }

    /**
     * Tears down in order: stop the executor, detach the session tracker from the application,
     * then drop the tracker, the singleton and the cached Device. Does nothing if no instance
     * exists.
     */
    protected static void stopEngine() {
        if (instance != null) {
            final Carnival instance = getInstance();
            if (instance.isQueueRunning()) {
                // shutdownNow drops queued requests instead of letting them finish. The one already
                // running is waited for, or it would finish into the next engine's state.
                instance.getExecutorQueue().shutdownNow();
                try {
                    // Waits at most 30 seconds; if the wait is interrupted, the interrupt flag is
                    // restored and teardown continues.
                    instance.getExecutorQueue().awaitTermination(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Read before the singleton is cleared, because afterwards getInstance would return a
            // new instance with no context.
            final Application app = (Application) getInstance().getApplicationContext();
            if (app != null) {
                app.unregisterActivityLifecycleCallbacks(instance.sessionTracker);
            }
            instance.sessionTracker = null;
            Carnival.instance = null;
            Device.clearCache();
        }
    }

    /**
     * Requests made from inside Application#onCreate are never queued; instead the runnable's own
     * handler, if any, is told at once with request code -1. Without a handler, such a request is
     * dropped silently.
     */
    private static void submit(RequestRunnable runnable) {
        RequestRunnable.ResponseHandler handler = runnable.getResponseHandler();
        if (!isCallingFromOnCreate()) {
            getInstance().getExecutorQueue().submit(runnable);
        } else if (handler != null) {
            handler.onFailure(-1,
                    new Error("Carnival Device updates cannot be made during Application#onCreate()."));
        }
    }

    /**
     * Queues one attribute change directly on the executor, skipping submit's onCreate check; the
     * returned Device is not passed to the handler.
     */
    private static void submitAttribute(String attrKey, Device.Attribute attr, final AttributesHandler handler) {
        RequestRunnable runnable = new RequestRunnable.PutAttributesOnDeviceRunnable(attrKey, attr,
                new RequestRunnable.ResponseHandler<Device>() {
                    @Override
                    public void onFailure(int requestCode, Error error) {
                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }

                    @Override
                    public void onSuccess(int requestCode, Device object) {
                        if (handler != null) {
                            handler.onSuccess();
                        }
                    }
                });
        getInstance().getExecutorQueue().submit(runnable);
    }

    /**
     * Shows the message as an in-app notification on the activity. Showing it records an in-app
     * view impression. A click broadcasts the message and its id under the DISPLAY_STREAM action,
     * which the InAppInteractionReceiver registered for a started activity receives.
     */
    private static void testInAppMessage(final Activity activity, final Message message) {
        // The application context is captured for the click listener, so the broadcast goes
        // through the same app-wide LocalBroadcastManager that the receivers use.
        final Context context = activity.getApplicationContext();
        final InAppNotification.Builder inAppBuilder = new InAppNotification.Builder(activity);
        inAppBuilder.setTitle(message.getTitle()).setText(message.getText()).setImageUrl(message.getImageURL()).setOnShowListener(new InAppNotification.OnShowListener() {
            @Override
            public void onShow(final InAppNotification inAppNotification) {
                Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message);
            }
        }).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent messageIntent = new Intent("com.carnivalmobile.DISPLAY_STREAM");
                messageIntent.putExtra(EXTRA_PARCELABLE_MESSAGE, message);
                messageIntent.putExtra(EXTRA_MESSAGE_ID, message.getMessageID());
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
            }
        });
        inAppBuilder.build().show();
    }

    /**
     Tracks a user click associated with an SPM_Response.

     @param id A valid SPM_Responses a click originated from. See {@link
     Carnival#trackImpression(String, List, TrackHandler)}
     @param uri The clicked link.
     @param handler The result from Carnival. Null will result in the Carnival#trackClick operating
     "fire-and-forget"
     */
    public static void trackClick(final @NonNull String id,
                                  final @NonNull URI uri, final @Nullable TrackHandler handler) {
        // The builder turns the id, link and handler into a request, which then goes through
        // submit like the others.
        submit(getInstance().spmRequestBuilder.buildClick(id, uri, handler));
    }

    /**
     Tracks a placement impression. Track the placement impression after the user actually sees the
     placements.

     @param id The SPM_Response identifier to attribute the impression to.
     @param ids  A list of ids where each corresponds to a specific placement.
     @param handler The result from Carnival. Null will result in the Carnival#trackImpression
     operating
     "fire-and-forget"
     */
    public static void trackImpression(final @NonNull String id,
                                       final @Nullable List<URI> ids, final @Nullable TrackHandler handler) {
        // Builds the impression request from the response id and the placement URIs, then queues
        // it through submit.
        submit(getInstance().spmRequestBuilder.buildImpression(id, ids, handler));
    }

    /**
     This can be used to track a pageview for attribution on multiple screens.

     @param location The URI to associate the pageview with.
     @param inScreens   A list of ids that will be tracked as impressions for the location.
     @param handler     The result from Carnival. Null will result in the Carnival#trackPageview
     operating
     "fire-and-forget"
     */
    public static void trackPageview(final @NonNull URI location, final @Nullable List<String> inScreens,
                                     final @Nullable TrackHandler handler) {
        // Same path for a pageview: build the request from the location and screen ids, then
        // submit it.
        submit(getInstance().spmRequestBuilder.buildPageview(location, inScreens, handler));
    }

    /**
     * Unregisters both receivers without checking which activity they point at; a null activity
     * skips this.
     */
    private void unregisterActivityReceivers(Activity activity) {
        if (activity != null) {
            try {
                final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                broadcastManager.unregisterReceiver(carnivalMessageReceiver);
                broadcastManager.unregisterReceiver(carnivalInterfaceReceiver);
            } catch (final IllegalArgumentException ignored) {
                // Receiver was not registered.
            }
        }
    }

    public static void updateLocation(Location location) {
        // No response handler is attached, so the caller learns nothing about the outcome.
        submit(new RequestRunnable.PostLocationRunnable(location));
    }

    protected void clearMessageCache() {
        // Empties messageCache, so the next getMessage for any id goes to the server.
        messageCache.clear();
    }

    protected String getAppKey() {
        return appKey;
    }

    protected Context getApplicationContext() {
        return applicationContext;
    }

    protected Message getCachedMessage(@Nullable final String messageId) {
        // Returns null when the id is not cached, which makes getMessage fall back to a request.
        return messageCache.get(messageId);
    }

    @VisibleForTesting
    ActivityMessageReceiver getCarnivalMessageReceiver() {
        return carnivalMessageReceiver;
    }

    /**
     * Throws before startEngine or after stopEngine, when the instance has no executor; a
     * shut-down executor is still returned.
     */
    @NonNull
    LockingExecutorService getExecutorQueue() {
        if (executor == null) {
            throw new IllegalStateException("Carnival.startEngine() must be called first. " + "Make sure you're calling Carnival.startEngine() from your Application's onCreate " + "method.");
        }
        return executor;
    }

    protected Class<? extends CarnivalMessageListener> getMessageReceivedListener() {
        return onMessageReceivedListener;
    }

    /**
     * Lazily creates a default NotificationConfig, so callers never get null.
     */
    @NonNull
    protected NotificationConfig getNotificationConfig() {
        if (notificationConfig == null) {
            notificationConfig = new NotificationConfig();
        }
        return notificationConfig;
    }

    protected NotificationReceivedManager getNotificationReceivedManager() {
        return notificationReceivedManager;
    }

    protected NotificationTappedManager getNotificationTappedManager() {
        return notificationTappedManager;
    }

    protected OnInAppNotificationDisplayListener getOnInAppNotificationDisplayListener() {
        return notificationDisplayListener;
    }

    protected SessionTracker getSessionTracker() {
        return sessionTracker;
    }

    protected SPMRequestBuilder getSpmRequestBuilder() {
        return spmRequestBuilder;
    }

    protected boolean isInAppNotificationsEnabled() {
        return inAppNotificationsEnabled;
    }

    /**
     * Started means init has stored an application context; the fresh instance that follows
     * stopEngine reports false.
     */
    protected Boolean isStarted() {
        return getApplicationContext() != null;
    }

    /**
     * Keyed by getMessageID, so a message whose id is already cached replaces the older object.
     */
    protected void putCachedMessage(final Message message) {
        messageCache.put(message.getMessageID(), message);
    }

    /**
     * Must be set before startEngine to take effect, since init keeps an existing executor.
     */
    @VisibleForTesting
    void setExecutorQueue(LockingExecutorService executor) {
        this.executor = executor;
    }

    /**
     * init keeps a manager that is already set, so setting one before startEngine makes init use
     * it.
     */
    @VisibleForTesting
    void setNotificationReceivedManager(NotificationReceivedManager notificationReceivedManager) {
        this.notificationReceivedManager = notificationReceivedManager;
    }

    /**
     * init keeps a manager that is already set, and then adds the session tracker and SPM builder
     * to it as listeners.
     */
    @VisibleForTesting
    void setNotificationTappedManager(NotificationTappedManager notificationTappedManager) {
        this.notificationTappedManager = notificationTappedManager;
    }

    /**
     * Takes effect through init only if set before startEngine; stopEngine sets this back to null.
     */
    @VisibleForTesting
    void setSessionTracker(SessionTracker sessionTracker) {
        this.sessionTracker = sessionTracker;
    }

    /**
     * init overwrites this builder, so it has to be called after startEngine to stay in place.
     */
    @VisibleForTesting
    protected void setSpmRequestBuilder(final SPMRequestBuilder requestBuilder) {
        this.spmRequestBuilder = requestBuilder;
    }

    protected void updateMessagesCache() {
        // Refills messageCache from the server with no caller waiting on the result.
        getMessages(null);
    }

    public interface AttributesHandler {
        void onFailure(final Error error);

        void onSuccess();
    }

    /**
     * Generic result callback; where this class uses it with Void, onSuccess always receives null.
     */
    public interface CarnivalHandler<T> {
        void onFailure(final Error error);

        void onSuccess(final T response);
    }

    public interface MessageDeletedHandler {
        void onFailure(final Error error);

        void onSuccess();
    }

    /**
     * Receives a copy of the fetched list; see getMessages.
     */
    public interface MessagesHandler {
        void onFailure(final Error error);

        void onSuccess(final ArrayList<Message> response);
    }

    public interface MessagesReadHandler {
        void onFailure(final Error error);

        void onSuccess();
    }

    /**
     * Stored by setOnInAppNotificationDisplayListener and read back through
     * getOnInAppNotificationDisplayListener.
     */
    public interface OnInAppNotificationDisplayListener {
        boolean shouldPresentInAppNotification(final Message message);
    }

    public interface RecommendationsHandler {
        void onFailure(final Error error);

        void onSuccess(final ArrayList<ContentItem> content);
    }

    /**
     * Given to the SPM builder by trackClick, trackImpression and trackPageview.
     */
    public interface TrackHandler {
        void onFailure(final Error error);

        void onSuccess();
    }

    /**
     * Gets the unread message count asynchronously
     *
     * @param handler called on completion of message retrieval.
     * @see CarnivalHandler
     */
    public static void getUnreadMessageCount(@Nullable final CarnivalHandler<Integer> handler) {
        // Delegates to Message, which does the asynchronous work and calls the handler.
        Message.getUnreadMessageCount(handler);
    }

    /**
     * Logs an event with a specified name and source.
     *
     * This should not conflict with any reserved event names.
     *
     * @param eventName the name of the event.
     * @param source the source of the custom event.
     */
    public static void logEvent(final @NonNull EventSource source, final @Nullable String eventName) {
        // Null or empty names are ignored; no metadata is attached in this form.
        if (!TextUtils.isEmpty(eventName)) {
            final CustomEvent event = new CustomEvent(source.getName(), eventName);
            getInstance().logEvent(event);
        }
    }

    /**
     * Every logEvent path ends here; events are dropped while no session tracker exists, that is,
     * before startEngine or after stopEngine.
     */
    protected void logEvent(final Event event) {
        if (sessionTracker != null && event != null) {
            sessionTracker.saveEvent(event);
        }
    }

    /**
     * Removes an existing custom attribute from the individual device.
     *
     * @param attrKey Attribute key to be removed.
     * @param handler called on completion of remove operation.
     */
    public static void removeAttribute(final String attrKey,
                                       @Nullable final AttributesHandler handler) {
        // The Void result maps to the handler's no-argument onSuccess.
        RequestRunnable runnable = new RequestRunnable.RemoveAttributeRunnable(attrKey,
                new RequestRunnable.ResponseHandler<Void>() {
                    @Override
                    public void onFailure(int requestCode, Error error) {
                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }

                    @Override
                    public void onSuccess(int requestCode, Void object) {
                        if (handler != null) {
                            handler.onSuccess();
                        }
                    }
                });
        submit(runnable);
    }
}
