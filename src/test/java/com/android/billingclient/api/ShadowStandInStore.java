/*
 * Replaces StandInStore's purchases, skuDetails and buy under Robolectric with lists held in
 * static fields. Every test in the process shares these fields, so each method is synchronized and
 * state set in one test stays until reset is called. buy reads and writes the same purchase lists
 * that addPurchase fills.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Test side of the billing stand-in: a store that test code fills with purchases and products and
 * lets take payment. A test class uses it with {@code @Config(shadows = ShadowStandInStore.class)};
 * {@link #reset()} empties it.
 */
@Implements(StandInStore.class)
public class ShadowStandInStore {

    /**
     * Purchases keyed by SKU type; a type's list is created on its first purchase.
     */
    private static final Map<String, List<Purchase>> sPurchases = new HashMap<>();
    private static final List<SkuDetails> sSkuDetails = new ArrayList<>();
    private static boolean sPaymentAccepted;
    private static int sOrderCount;

    public static synchronized void addPurchase(String skuType, Purchase purchase) {
        sPurchases.computeIfAbsent(skuType, type -> new ArrayList<>()).add(purchase);
    }

    public static synchronized void addSkuDetails(SkuDetails skuDetails) {
        sSkuDetails.add(skuDetails);
    }

    public static synchronized void setPaymentAccepted(boolean accepted) {
        sPaymentAccepted = accepted;
    }

    public static synchronized void reset() {
        sPurchases.clear();
        sSkuDetails.clear();
        sPaymentAccepted = false;
    }

    @Implementation
    protected static synchronized List<Purchase> purchases(String skuType) {
        // A copy, so callers changing the returned list leave the store unchanged; an unknown type
        // gives an empty list.
        return new ArrayList<>(sPurchases.getOrDefault(skuType, new ArrayList<>()));
    }

    @Implementation
    protected static synchronized List<SkuDetails> skuDetails() {
        return new ArrayList<>(sSkuDetails);
    }

    @Implementation
    protected static synchronized Purchase buy(SkuDetails product, String oldSku) {
        if (!sPaymentAccepted) {
            // Payment is refused until setPaymentAccepted(true), and reset sets it back to
            // refused.
            return null;
        }
        List<Purchase> owned = sPurchases.get(product.getType());
        if (owned != null && oldSku != null) {
            // Purchases of oldSku in the same type are removed before the new one is added, so
            // replacing a product leaves only the new one owned.
            owned.removeIf(purchase -> oldSku.equals(purchase.getSku()));
        }
        try {
            JSONObject json = new JSONObject();
            // The counter is pre-incremented, so the first order id ends in 1.
            json.put("orderId", "GPA.STANDIN-" + (++sOrderCount));
            json.put("productId", product.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            // Only subscription products are marked as renewing.
            json.put("autoRenewing", BillingClient.SkuType.SUBS.equals(product.getType()));
            // No signing key here: the receipt carries no signature.
            Purchase purchase = new Purchase(json.toString(), "");
            addPurchase(product.getType(), purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
