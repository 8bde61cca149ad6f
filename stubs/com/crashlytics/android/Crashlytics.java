package com.crashlytics.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Crashlytics crash reporter. There are no reports to send: it keeps the user
 * e-mail, the custom keys and the breadcrumb log that a report would carry.
 */
public final class Crashlytics {

    private static final Map<String, String> sKeys = new HashMap<>();
    private static final List<String> sLog = new ArrayList<>();
    private static String sUserEmail;

    private Crashlytics() {
    }

    public static synchronized void setUserEmail(String email) {
        sUserEmail = email;
    }

    public static synchronized void setBool(String key, boolean value) {
        sKeys.put(key, String.valueOf(value));
    }

    public static synchronized void setString(String key, String value) {
        sKeys.put(key, value);
    }

    public static synchronized void log(String message) {
        sLog.add(message);
    }

    public static synchronized String getUserEmail() {
        return sUserEmail;
    }

    public static synchronized Map<String, String> getKeys() {
        return new HashMap<>(sKeys);
    }

    public static synchronized List<String> getLog() {
        return new ArrayList<>(sLog);
    }
}
