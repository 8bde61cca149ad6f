package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's incoming push message: who it is for, its id and its
 * data key-value pairs. Built with {@link Builder}, as a push service (or a test) would.
 */
public final class RemoteMessage {

    private final String mTo;
    private final String mMessageId;
    private final Map<String, String> mData;

    private RemoteMessage(String to, String messageId, Map<String, String> data) {
        mTo = to;
        mMessageId = messageId;
        mData = data;
    }

    public String getTo() {
        return mTo;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Builder {
        private final String mTo;
        private final Map<String, String> mData = new HashMap<>();
        private String mMessageId;

        public Builder(String to) {
            mTo = to;
        }

        public Builder setMessageId(String messageId) {
            mMessageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            mData.clear();
            mData.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mTo, mMessageId, new HashMap<>(mData));
        }
    }
}
