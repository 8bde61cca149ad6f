/*
 * Models one stream message. fromJson parses it from the service's JSON; it travels between
 * components as a Parcelable (the broadcast receivers read it from an intent extra) and is read
 * through getters. The class also keeps the process-wide unread count. Requests that see the
 * service's count call setUnreadMessageCount, which stores it and sends a local
 * ACTION_MESSAGE_COUNT_UPDATE broadcast only when the count changed. The no-argument getter reads
 * the stored count; the handler variant asks the service.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A message in this device's stream.
 */
public class Message implements Parcelable {

    // The last unread count the service reported.
    private static int sUnreadCount;

    private String mId;
    private String mTitle;
    private String mText;
    private String mType;
    private boolean mRead;
    private Date mCreatedAt;
    private String mImageURL;
    private String mContentURL;
    private HashMap<String, String> mAttributes = new HashMap<>();

    private Message() {
    }

    static Message fromJson(JSONObject json) throws JSONException {
        Message message = new Message();
        // The id is the only required field: getString throws JSONException without it, while the
        // other opt calls fall back to null, false or 0.
        message.mId = json.getString("id");
        message.mTitle = json.optString("title", null);
        message.mText = json.optString("text", null);
        message.mType = json.optString("type", null);
        message.mRead = json.optBoolean("read");
        // A missing created_at gives 0, which is the epoch, not the current time.
        message.mCreatedAt = new Date(json.optLong("created_at"));
        message.mImageURL = json.optString("image_url", null);
        message.mContentURL = json.optString("content_url", null);
        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null) {
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns non-string values into text, so {"size": 3} is stored as "3".
                message.mAttributes.put(key, attributes.getString(key));
            }
        }
        return message;
    }

    public String getMessageID() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getType() {
        return mType;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public String getImageURL() {
        return mImageURL;
    }

    public String getContentURL() {
        return mContentURL;
    }

    /**
     * Returns the live map, so changes the caller makes to it stay in this message.
     */
    public HashMap<String, String> getAttributes() {
        return mAttributes;
    }

    /**
     * The unread count as last reported by the service (on fetching the stream, a count, a read
     * or a delete); 0 before any of those.
     */
    public static int getUnreadMessageCount() {
        return sUnreadCount;
    }

    /**
     * Queues a count request on the SDK's executor. The handler may be null. It is called on the
     * executor's thread after the request, and the stored count is updated there too.
     */
    public static void getUnreadMessageCount(@Nullable final Carnival.CarnivalHandler<Integer> handler) {
        Carnival.getInstance().getExecutorQueue().submit(new RequestRunnable.GetUnreadCountRunnable(
                new RequestRunnable.ResponseHandler<Integer>() {
                    @Override
                    public void onSuccess(int requestCode, Integer count) {
                        if (handler != null) {
                            handler.onSuccess(count);
                        }
                    }

                    @Override
                    public void onFailure(int requestCode, Error error) {
                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }
                }));
    }

    /** Keeps the count the service reported and tells the app when it changed. */
    static void setUnreadMessageCount(int count) {
        // Comparing before storing keeps repeated answers quiet: 3 then 3 sends nothing, while 3
        // then 2 sends one broadcast carrying 2.
        boolean changed = count != sUnreadCount;
        sUnreadCount = count;
        Context context = Carnival.getInstance().getApplicationContext();
        // With no application context yet, the count is still kept but no broadcast is sent.
        if (changed && context != null) {
            Intent intent = new Intent(Carnival.ACTION_MESSAGE_COUNT_UPDATE);
            intent.putExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, count);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the fields back in exactly this order, so adding a field means
        // changing both methods.
        dest.writeString(mId);
        dest.writeString(mTitle);
        dest.writeString(mText);
        dest.writeString(mType);
        dest.writeInt(mRead ? 1 : 0);
        // The date is written as epoch milliseconds and rebuilt from them.
        dest.writeLong(mCreatedAt.getTime());
        dest.writeString(mImageURL);
        dest.writeString(mContentURL);
        dest.writeSerializable(mAttributes);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        @SuppressWarnings("unchecked")
        public Message createFromParcel(Parcel source) {
            Message message = new Message();
            message.mId = source.readString();
            message.mTitle = source.readString();
            message.mText = source.readString();
            message.mType = source.readString();
            // The read flag travels as 1 or 0.
            message.mRead = source.readInt() == 1;
            message.mCreatedAt = new Date(source.readLong());
            message.mImageURL = source.readString();
            message.mContentURL = source.readString();
            message.mAttributes = (HashMap<String, String>) source.readSerializable();
            return message;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public String toString() {
        return mId + " " + mTitle;
    }
}
