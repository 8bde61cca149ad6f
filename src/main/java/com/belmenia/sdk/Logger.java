package com.belmenia.sdk;

/**
 * Receives the SDK's log lines; set one with {@link Carnival#setLogger(Logger)}.
 */
public interface Logger {
    void d(String tag, String message);

    void e(String tag, String message);
}
