package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing 1.x's product-details listener (see {@link BillingClient}).
 */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetails);
}
