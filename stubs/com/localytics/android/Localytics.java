/*
 * Every tag call ends in the synchronized two-argument tagEvent, which appends an Event holding
 * its own copy of the attributes. Purchase and customer tags first add their fixed attributes
 * ("Item …" or "Method") to a copy of the caller's map. All state is static, is shared by every
 * caller and is never cleared.
 */
package com.localytics.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK. Nothing is sent: it keeps in memory the events and
 * screens tagged, the profile attributes, the custom dimensions and the customer it is given, and
 * answers a custom dimension with the value last set.
 */
public final class Localytics {

    private static final List<Event> sEvents = new ArrayList<>();
    private static final List<String> sScreens = new ArrayList<>();
    private static final Map<String, String> sProfileAttributes = new HashMap<>();
    private static final Map<Integer, String> sCustomDimensions = new HashMap<>();
    private static String sCustomerId;
    private static String sCustomerEmail;
    private static String sCustomerFirstName;

    private Localytics() {
    }

    public static void tagEvent(String eventName) {
        tagEvent(eventName, null);
    }

    public static synchronized void tagEvent(String eventName, Map<String, String> attributes) {
        sEvents.add(new Event(eventName, attributes));
    }

    public static void tagPurchased(String itemName, String itemId, String itemType, Long itemPrice, Map<String, String> attributes) {
        Map<String, String> all = attributes == null ? new HashMap<String, String>() : new HashMap<>(attributes);
        all.put("Item Name", itemName);
        all.put("Item ID", itemId);
        all.put("Item Type", itemType);
        all.put("Item Price", itemPrice == null ? null : String.valueOf(itemPrice));
        tagEvent("Purchased", all);
    }

    public static synchronized void tagScreen(String screen) {
        sScreens.add(screen);
    }

    public static synchronized void setProfileAttribute(String attribute, String value) {
        sProfileAttributes.put(attribute, value);
    }

    public static synchronized void setCustomDimension(int dimension, String value) {
        sCustomDimensions.put(dimension, value);
    }

    /** The value last set for the dimension, or null. */
    public static synchronized String getCustomDimension(int dimension) {
        return sCustomDimensions.get(dimension);
    }

    public static synchronized void setCustomerId(String customerId) {
        sCustomerId = customerId;
    }

    public static synchronized void setCustomerEmail(String email) {
        sCustomerEmail = email;
    }

    public static synchronized void setCustomerFirstName(String firstName) {
        sCustomerFirstName = firstName;
    }

    public static void tagCustomerLoggedIn(Customer customer, String methodName, Map<String, String> attributes) {
        setCustomer(customer);
        tagEvent("Customer Logged In", withMethod(methodName, attributes));
    }

    public static void tagCustomerRegistered(Customer customer, String methodName, Map<String, String> attributes) {
        setCustomer(customer);
        tagEvent("Customer Registered", withMethod(methodName, attributes));
    }

    public static void tagCustomerLoggedOut(Map<String, String> attributes) {
        // A Customer built with nothing set has every field null, so logging out sets the stored
        // id, e-mail and first name to null.
        setCustomer(new Customer.Builder().build());
        tagEvent("Customer Logged Out", attributes);
    }

    public static synchronized String getCustomerId() {
        return sCustomerId;
    }

    public static synchronized Map<String, String> getProfileAttributes() {
        return new HashMap<>(sProfileAttributes);
    }

    public static synchronized List<Event> getTaggedEvents() {
        return new ArrayList<>(sEvents);
    }

    private static synchronized void setCustomer(Customer customer) {
        sCustomerId = customer.getCustomerId();
        sCustomerEmail = customer.getEmailAddress();
        sCustomerFirstName = customer.getFirstName();
    }

    private static Map<String, String> withMethod(String methodName, Map<String, String> attributes) {
        Map<String, String> all = attributes == null ? new HashMap<String, String>() : new HashMap<>(attributes);
        all.put("Method", methodName);
        return all;
    }

    /** One tagged event as kept. */
    public static final class Event {
        public final String name;
        public final Map<String, String> attributes;

        Event(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes == null ? new HashMap<String, String>() : new HashMap<>(attributes);
        }
    }
}
