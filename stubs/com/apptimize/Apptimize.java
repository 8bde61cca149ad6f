package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Apptimize A/B-testing SDK. Nothing is sent: it keeps the customer user id and
 * the tracked events ("name=value") in memory. Once disabled (the user opted out of tests) it keeps
 * nothing more.
 */
public final class Apptimize {

    private static final List<String> sTracked = new ArrayList<>();
    private static String sCustomerUserId;
    private static boolean sDisabled;

    private Apptimize() {
    }

    public static synchronized void setCustomerUserId(String customerUserId) {
        if (!sDisabled) {
            sCustomerUserId = customerUserId;
        }
    }

    public static synchronized void track(String eventName, double value) {
        if (!sDisabled) {
            sTracked.add(eventName + "=" + value);
        }
    }

    public static synchronized void disable() {
        sDisabled = true;
    }

    public static synchronized String getCustomerUserId() {
        return sCustomerUserId;
    }

    public static synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(sTracked);
    }
}
