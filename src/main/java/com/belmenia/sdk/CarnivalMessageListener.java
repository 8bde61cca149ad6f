package com.belmenia.sdk;

/**
 * Deprecated hook for messages delivered by notification; the class is only stored
 * ({@link Carnival#setMessageReceivedListener(Class)}).
 */
public interface CarnivalMessageListener {
}
