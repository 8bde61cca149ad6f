/*
 * Drives in-app purchases for the upgrade screens through Play Billing. onCreate builds a
 * BillingClient and connects. Once connected, it queries the SKU details of the orders already in
 * mPurchaseOrderAssets, matches each result to its orders by product id, and then calls
 * onPurchaseInfoReady. onBuyButtonClick opens the store flow. The client's listener,
 * onPurchasesUpdated, passes each matching purchase to UserHelper and Analytics and then closes
 * the screen. onDestroy ends the billing connection.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the upgrade screens: connects to Play Billing, fetches the store details of the
 * screen's purchase orders (then onPurchaseInfoReady), runs the purchase flow and stores the
 * receipt of a finished purchase. Close and the terms and conditions link are handled here.
 */
public abstract class BaseUpgradeFragment extends BaseFragment {

    protected BillingClient mBillingClient;
    /**
     * If this list is still empty when billing setup finishes, onCreate starts no SKU query, and
     * getProductInfos is the way to run one later.
     */
    protected ArrayList<PurchaseOrderAsset> mPurchaseOrderAssets = new ArrayList<>();

    protected abstract String getPurchaseOrderTypeName();

    /** The orders' SKU details have arrived (or the store had none). */
    protected abstract void onPurchaseInfoReady();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // Purchase results from launchBillingFlow arrive at onPurchasesUpdated through this
        // listener.
        mBillingClient = BillingClient.newBuilder(mContext).setListener(this::onPurchasesUpdated).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Debug.v("responseCode: %d", responseCode);
                // Setup can finish before or after the orders are loaded; this branch covers the
                // case where they are already in the list.
                if (responseCode == BillingClient.BillingResponse.OK && !mPurchaseOrderAssets.isEmpty()) {
                    getProductInfos();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Debug.v();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the connection to the Play service when the screen is destroyed.
        mBillingClient.endConnection();
        super.onDestroy();
    }

    private String getSkuType() {
        // The match is exact and case-sensitive: the type name Subscription queries SUBS, and any
        // other name, including null, queries INAPP.
        return "Subscription".equals(getPurchaseOrderTypeName()) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    /**
     * Asks the store for the orders' details and gives each order its own.
     */
    void getProductInfos() {
        Debug.v();
        ArrayList<String> skus = new ArrayList<>();
        for (PurchaseOrderAsset purchaseOrderAsset : mPurchaseOrderAssets) {
            // Orders without a Play product id are left out of the query and never receive
            // SkuDetails.
            if (!TextUtils.isEmpty(purchaseOrderAsset.getGoogleProductId())) {
                skus.add(purchaseOrderAsset.getGoogleProductId());
            }
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(getSkuType()).setSkusList(skus).build();
        mBillingClient.querySkuDetailsAsync(params, (responseCode, skuDetailsList) -> {
            Debug.v("responseCode: %d", responseCode);
            if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    for (PurchaseOrderAsset purchaseOrderAsset : mPurchaseOrderAssets) {
                        // Every order with this product id gets the details, so duplicate orders
                        // are all filled.
                        if (skuDetails.getSku().equals(purchaseOrderAsset.getGoogleProductId())) {
                            purchaseOrderAsset.setSkuDetails(skuDetails);
                        }
                    }
                }
            }
            // Called on error and on an empty result too, so the screen can draw with whatever
            // details it has.
            onPurchaseInfoReady();
        });
    }

    /**
     * Starts the store's purchase flow for the order; a held subscription (currentSku) is
     * replaced by it.
     */
    void onBuyButtonClick(@NonNull PurchaseOrderAsset purchaseOrderAsset, @Nullable String currentSku) {
        Debug.v("purchaseOrder: %s, currentSku: %s", purchaseOrderAsset, currentSku);
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSku(purchaseOrderAsset.getGoogleProductId())
                .setType(getSkuType());
        // Example: holding sku A and buying B sets A as the old SKU, so the store treats it as a
        // change of subscription; buying A again, or holding none, starts a plain purchase.
        if (currentSku != null && !currentSku.equals(purchaseOrderAsset.getGoogleProductId())) {
            builder.setOldSku(currentSku);
        }
        // The launch result is only logged; the outcome of the purchase arrives later through
        // onPurchasesUpdated.
        int responseCode = mBillingClient.launchBillingFlow((Activity) mContext, builder.build());
        Debug.v("launchBillingFlow: %d", responseCode);
    }

    private void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Debug.v("responseCode: %d", responseCode);
        // Any response other than OK, or a null list, returns here without closing the screen.
        if (responseCode != BillingClient.BillingResponse.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            for (PurchaseOrderAsset purchaseOrderAsset : mPurchaseOrderAssets) {
                // Purchases whose SKU matches no order are skipped.
                if (purchase.getSku().equals(purchaseOrderAsset.getGoogleProductId())) {
                    UserHelper.processPurchaseReceipt(mContext, purchaseOrderAsset, purchase, purchase.getOrderId());
                    Analytics.getInstance().trackPurchase(purchaseOrderAsset, purchase);
                }
            }
        }
        // The screen closes after any OK update, even one whose purchases matched no order.
        close();
    }

    private String getTermsAndConditionsUrl() {
        // Gives null when the product var is missing.
        return AssetHelper.loadProductVar(mContext, "terms_and_conditions_url", (String) null);
    }

    boolean isTermsAndConditionsProductVarValid() {
        String url = getTermsAndConditionsUrl();
        // The URL counts as valid only when it is non-empty and matches the WEB_URL pattern.
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    private void close() {
        Debug.v();
        // Skipped once the fragment is no longer added, for example when a purchase result arrives
        // after the user has left.
        if (isAdded()) {
            ((Activity) mContext).onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        Debug.v();
        // Views with other ids fall through with no action.
        switch (view.getId()) {
            case R.id.btn_close:
                close();
                break;
            case R.id.terms_conditions:
                Utils.openUrlInCustomTabs(mContext, getTermsAndConditionsUrl());
                break;
            default:
                break;
        }
    }
}
