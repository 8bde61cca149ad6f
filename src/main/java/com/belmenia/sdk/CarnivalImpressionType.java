package com.belmenia.sdk;

/**
 * How a message was seen; the code is the name of the impression event the SDK stores.
 */
public enum CarnivalImpressionType {
    IMPRESSION_TYPE_IN_APP_VIEW(0);

    private final int mCode;

    CarnivalImpressionType(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
