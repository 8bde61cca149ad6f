package com.belmenia.sdk;

/**
 * Where a logged event came from; its name travels with the event.
 */
public enum EventSource {
    SOURCE_CARNIVAL("carnival"),
    SOURCE_LOCALYTICS("localytics");

    private final String mName;

    EventSource(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
