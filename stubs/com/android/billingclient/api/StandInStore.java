package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store side of the Play Billing stand-in (see {@link BillingClient}). It starts unpaid: no
 * purchases, no products, and the purchase flow ends cancelled. Test code may fill it with
 * purchases and product details and let it take payment; {@link #reset()} empties it again.
 */
public final class StandInStore {

    private static final Map<String, List<Purchase>> sPurchases = new HashMap<>();
    private static final List<SkuDetails> sSkuDetails = new ArrayList<>();
    private static boolean sPaymentAccepted;
    private static int sOrderCount;

    private StandInStore() {
    }

    public static synchronized void addPurchase(String skuType, Purchase purchase) {
        List<Purchase> purchases = sPurchases.get(skuType);
        if (purchases == null) {
            purchases = new ArrayList<>();
            sPurchases.put(skuType, purchases);
        }
        purchases.add(purchase);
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

    static synchronized List<Purchase> purchases(String skuType) {
        List<Purchase> purchases = sPurchases.get(skuType);
        return purchases == null ? new ArrayList<Purchase>() : new ArrayList<>(purchases);
    }

    static synchronized List<SkuDetails> skuDetails() {
        return new ArrayList<>(sSkuDetails);
    }

    /** Buys the product, replacing the old one of the same type; null when payment is not accepted. */
    static synchronized Purchase buy(SkuDetails product, String oldSku) {
        if (!sPaymentAccepted) {
            return null;
        }
        List<Purchase> owned = sPurchases.get(product.getType());
        if (owned != null && oldSku != null) {
            for (int i = owned.size() - 1; i >= 0; i--) {
                if (oldSku.equals(owned.get(i).getSku())) {
                    owned.remove(i);
                }
            }
        }
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.STANDIN-" + (++sOrderCount));
            json.put("productId", product.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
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
