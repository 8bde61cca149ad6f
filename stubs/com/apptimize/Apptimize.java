package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Apptimize A/B-testing SDK. Nothing is sent: it keeps the customer user id and
 * the tracked events ("name=value") in memory. Once disabled (the user opted out of tests) it keeps
 * nothing more. The variables' values are what the A/B service would assign this device; none
 * are assigned until test code sets them ({@link #setVariables(Map)}), and a variable without a
 * value, or any variable once disabled, reads its default: the original variant.
 */
public final class Apptimize {

    private static final List<String> sTracked = new ArrayList<>();
    private static String sCustomerUserId;
    private static boolean sDisabled;
    private static final Map<String, String> sVariables = new HashMap<>();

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

    public static synchronized void setVariables(Map<String, String> variables) {
        sVariables.clear();
        sVariables.putAll(variables);
    }

    public static synchronized String getVariable(String name, String defaultValue) {
        String value = sVariables.get(name);
        return sDisabled || value == null ? defaultValue : value;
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
