package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing 1.x's purchase-history listener (see {@link BillingClient}).
 */
public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
