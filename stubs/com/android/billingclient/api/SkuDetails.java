/*
 * Keeps the product's JSON and reads each field from it by key on every call; a missing number
 * reads as 0.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing 1.x's product details: the store's JSON description of a product.
 * Optional fields (trial, introductory price) read as empty strings when absent.
 */
public class SkuDetails {

    private final String mOriginalJson;
    private final JSONObject mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getType() {
        return mJson.optString("type");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }

    public String getSubscriptionPeriod() {
        return mJson.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return mJson.optString("freeTrialPeriod");
    }

    public String getIntroductoryPrice() {
        return mJson.optString("introductoryPrice");
    }

    public String getIntroductoryPriceAmountMicros() {
        return mJson.optString("introductoryPriceAmountMicros");
    }

    public String getIntroductoryPricePeriod() {
        return mJson.optString("introductoryPricePeriod");
    }

    public String getIntroductoryPriceCycles() {
        return mJson.optString("introductoryPriceCycles");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mOriginalJson;
    }
}
