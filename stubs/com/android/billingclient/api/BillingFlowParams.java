package com.android.billingclient.api;

/**
 * Stand-in for Play Billing 1.x's purchase-flow parameters: the product to buy, its type and the
 * product it replaces (an upgrade or downgrade of a subscription), if any.
 */
public class BillingFlowParams {

    private String mSku;
    private String mSkuType;
    private String mOldSku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return mSku;
    }

    public String getSkuType() {
        return mSkuType;
    }

    public String getOldSku() {
        return mOldSku;
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            mParams.mSkuType = skuType;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            mParams.mOldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
