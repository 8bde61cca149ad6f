package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play Billing 1.x client. There is no Play store here: the client talks
 * to {@link StandInStore}, which answers unpaid (no purchases, no product details). Setup is
 * local, so callbacks come at once on the calling thread.
 */
public class BillingClient {

    /** Product types, as the store names them. */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Response codes of the 1.x API. */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    /** The purchases the store holds for this type, from its cache (no network in the real one either). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, StandInStore.purchases(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (!mReady) {
            listener.onPurchaseHistoryResponse(BillingResponse.SERVICE_DISCONNECTED, null);
            return;
        }
        listener.onPurchaseHistoryResponse(BillingResponse.OK, StandInStore.purchases(skuType));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!mReady) {
            listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : StandInStore.skuDetails()) {
            if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    /**
     * The store's purchase screen. Only a product the store offers can be bought, and only when the
     * store takes payment; otherwise the buyer cancels.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        SkuDetails offered = null;
        for (SkuDetails details : StandInStore.skuDetails()) {
            if (details.getSku().equals(params.getSku()) && details.getType().equals(params.getSkuType())) {
                offered = details;
            }
        }
        if (offered == null) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        Purchase purchase = StandInStore.buy(offered, params.getOldSku());
        if (purchase == null) {
            mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        } else {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            mListener.onPurchasesUpdated(BillingResponse.OK, purchases);
        }
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("A purchases-updated listener is required");
            }
            return new BillingClient(mListener);
        }
    }
}
