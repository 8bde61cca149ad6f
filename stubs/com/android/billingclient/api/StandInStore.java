package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The store side of the Play Billing stand-in (see {@link BillingClient}): unpaid. It holds no
 * purchases and offers no products, and it takes no payment, so a purchase flow ends cancelled.
 */
final class StandInStore {

    private StandInStore() {
    }

    static List<Purchase> purchases(String skuType) {
        return new ArrayList<>();
    }

    static List<SkuDetails> skuDetails() {
        return new ArrayList<>();
    }

    /** Buys the product, replacing the old one of the same type; null while payment is not taken. */
    static Purchase buy(SkuDetails product, String oldSku) {
        return null;
    }
}
