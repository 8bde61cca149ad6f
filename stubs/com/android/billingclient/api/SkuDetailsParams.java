/*
 * A builder fills one params object and copies the id list it is given.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing 1.x's product-details query: a product type and the product ids asked for.
 */
public class SkuDetailsParams {

    private String mSkuType;
    private List<String> mSkus = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSkuType() {
        return mSkuType;
    }

    public List<String> getSkusList() {
        return mSkus;
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setType(String skuType) {
            mParams.mSkuType = skuType;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            mParams.mSkus = new ArrayList<>(skus);
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
