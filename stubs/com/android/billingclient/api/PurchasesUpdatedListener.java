package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing 1.x's purchase-flow listener (see {@link BillingClient}).
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
