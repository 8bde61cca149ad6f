/*
 * Static helpers around the Carnival SDK's in-app messages: loading the supported message types,
 * opening one by navigating to a fragment, deleting one, and announcing status changes.
 * loadSupportedMessages filters the SDK's list to image, text and link messages and hands the
 * result to a Callback on the UI thread through completedMessagesLoading. openMessage and
 * deleteMessage change message state through Carnival, send BROADCAST_MESSAGES_STATUS_UPDATED so
 * listeners can refresh, and track an analytics event with the message id and title. Each method
 * that navigates or posts to the UI thread casts its Context to Activity, so callers must pass an
 * Activity there.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmenia.sdk.Carnival;
import com.belmenia.sdk.CarnivalImpressionType;
import com.belmenia.sdk.Message;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;

public class CarnivalHelper {

    /**
     * Local broadcast action sent after a message is opened or deleted; only receivers registered
     * with LocalBroadcastManager in this process hear it.
     */
    public static final String BROADCAST_MESSAGES_STATUS_UPDATED = "com.qualadex.gre.MESSAGES_STATUS_UPDATED";

    /**
     * Source-retained holder of message attribute key strings; the annotation only groups the
     * constants and is gone after compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageAttributes {
        String IMPORTANT = "important";
    }

    /**
     * Receives the filtered messages and whether any of them is unread, on the UI thread.
     */
    public interface Callback {
        void onCompleted(@NonNull ArrayList<Message> messages, boolean hasUnreadMessages);
    }

    /**
     * Shared finish point for every branch of loadSupportedMessages, including SDK failure and an
     * uninitialized SDK, which pass an empty list and false.
     */
    private static void completedMessagesLoading(@NonNull final Context context, @NonNull final ArrayList<Message> carnivalMessages,
                                                 final boolean hasUnreadMessages, @Nullable final Callback callback) {
        Debug.v();

        // A null callback means the caller only wanted side effects such as impression tracking,
        // so there is nothing to post.
        if (callback == null) {
            return;
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(carnivalMessages, hasUnreadMessages);
            }
        });
    }

    /**
     * The SDK delete gets no completion handler, so the broadcast goes out right away rather than
     * after the deletion is confirmed.
     */
    public static void deleteMessage(@NonNull Context context, @NonNull Message message) {
        Debug.v();

        Carnival.deleteMessage(message, null);
        sendBroadcastForMessageStatusChanged(context);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(context.getString(R.string.property_message_id), message.getMessageID());
        parameters.put(context.getString(R.string.property_message_title), message.getTitle());
        Analytics.getInstance().trackEvent(R.string.event_removed_carnival_message, parameters);
    }

    /**
     * Each call with trackImpressions true tracks a received-message event for every supported
     * message again, so repeated loads repeat those events.
     */
    public static void loadSupportedMessages(@NonNull final Context context, final boolean trackImpressions, @Nullable final Callback callback) {
        Debug.v();

        // If the SDK was never initialized it is not queried at all and the callback gets an empty
        // list with no unread flag.
        if (Analytics.getInstance().isCarnivalInitialized()) {
            Carnival.getMessages(new Carnival.MessagesHandler() {
                @Override
                public void onSuccess(ArrayList<Message> messages) {
                    Debug.v("messages: %s", messages.size());
                    ArrayList<Message> carnivalMessages = new ArrayList<>();

                    boolean hasUnreadMessages = false;

                    // Example: messages of type text_message (unread), video_message and
                    // link_message (read) yield a list of two and hasUnreadMessages true; the
                    // video message is dropped and does not affect the unread flag.
                    for (Message message : messages) {
                        String type = message.getType();

                        // Only image, text and link messages are supported
                        if ("image_message".equals(type) || "text_message".equals(type) || "link_message".equals(type)) {
                            carnivalMessages.add(message);

                            if (!message.isRead()) {
                                hasUnreadMessages = true;
                            }

                            if (trackImpressions) {
                                HashMap<String, String> parameters = new HashMap<>();
                                parameters.put(context.getString(R.string.property_message_id), message.getMessageID());
                                parameters.put(context.getString(R.string.property_message_title), message.getTitle());
                                Analytics.getInstance().trackEvent(R.string.event_received_message, parameters);
                            }
                        }
                    }

                    completedMessagesLoading(context, carnivalMessages, hasUnreadMessages, callback);
                }

                @Override
                public void onFailure(Error error) {
                    // Errors are only logged; the callback cannot tell a failed download from an
                    // empty inbox.
                    Debug.v("Failed to download Carnival messages: %s", error.getMessage());
                    completedMessagesLoading(context, new ArrayList<Message>(), false, callback);
                }
            });
        } else {
            completedMessagesLoading(context, new ArrayList<Message>(), false, callback);
        }
    }

    /**
     * Routes to the in-app message screen by destination name, passing the message id as the
     * asset's extra string for that screen to look the message up.
     */
    private static void openFullScreenMessage(@NonNull Context context, @NonNull Message message) {
        Debug.v();

        NavigationItemAsset messageAsset = new NavigationItemAsset();
        messageAsset.setNavigationDestination("internal_carnival_message");
        messageAsset.setExtraString(message.getMessageID());

        FragmentFactory.setFragment((Activity) context, messageAsset);
    }

    /**
     * Image and text messages open full screen; a link message follows its content URL when that
     * maps to a supported navigation destination and otherwise falls back to full screen. For any
     * type, including ones the switch does not match and which therefore open nothing, the
     * impression is registered, the message is marked read, the status broadcast is sent and a
     * click event is tracked.
     */
    public static void openMessage(@NonNull Context context, @NonNull Message message) {
        Debug.v("message: %s", message);

        String type = message.getType();
        switch (type) {
            case "image_message":
            case "text_message":
                openFullScreenMessage(context, message);
                break;
            case "link_message":
                // A URL that yields no asset, or an asset naming a destination the app cannot
                // show, takes the else branch.
                NavigationItemAsset assetItem = Utils.getNavigationItemAssetFromUri(Uri.parse(message.getContentURL()));
                if (assetItem != null && NavigationDestination.isSupported(assetItem.getNavigationDestination())) {
                    FragmentFactory.setFragment((Activity) context, assetItem);
                } else {
                    openFullScreenMessage(context, message);
                }
                break;
        }

        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message);
        Carnival.setMessageRead(message, null);
        sendBroadcastForMessageStatusChanged(context);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(context.getString(R.string.property_message_id), message.getMessageID());
        parameters.put(context.getString(R.string.property_message_title), message.getTitle());
        Analytics.getInstance().trackEvent(R.string.event_message_clicked, parameters);
    }

    /**
     * Opens the message list screen; messageType travels as the asset's extra int for that screen
     * to interpret.
     */
    public static void openMessages(@NonNull Context context, int messageType) {
        Debug.v();

        NavigationItemAsset messagesAsset = new NavigationItemAsset();
        messagesAsset.setNavigationDestination("messages");
        messagesAsset.setExtraInt(messageType);

        FragmentFactory.setFragment((Activity) context, messagesAsset);
    }

    /**
     * The intent carries no extras, so receivers must reload message state themselves.
     */
    public static void sendBroadcastForMessageStatusChanged(@NonNull Context context) {
        Debug.v();

        Intent intent = new Intent(BROADCAST_MESSAGES_STATUS_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
