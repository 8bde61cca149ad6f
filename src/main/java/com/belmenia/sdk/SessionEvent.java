package com.belmenia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event the SDK records itself, such as a message impression (named by its impression code).
 */
public class SessionEvent extends Event {

    private String mMessageId;

    public SessionEvent(String name) {
        super(name);
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return super.toJson().put("type", "session").putOpt("message_id", mMessageId);
    }
}
