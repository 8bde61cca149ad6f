package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * Proof that the user owns a purchase order.
 */
@Api(path = "purchase_receipts")
public class PurchaseReceiptAsset extends BaseAsset {

    public static final Creator<PurchaseReceiptAsset> CREATOR = new AssetCreator<>(PurchaseReceiptAsset.class);

    private int mPurchaseOrderId;
    private String mPlatformReceipt;
    private String mPaymentMethod;
    private boolean mIsTrialMode;

    public int getPurchaseOrderId() {
        return mPurchaseOrderId;
    }

    public String getPlatformReceipt() {
        return mPlatformReceipt;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    public boolean isTrialMode() {
        return mIsTrialMode;
    }
}
