package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * Proof that the user owns a purchase order, possibly in a trial period.
 */
@Api(path = "purchase_receipts")
public class PurchaseReceiptAsset extends BaseAsset {

    public static final Creator<PurchaseReceiptAsset> CREATOR = new AssetCreator<>(PurchaseReceiptAsset.class);

    private String mPlatformReceipt;
    private String mPaymentMethod;
    private boolean mIsTrialMode;
    private long mExpiresAt;

    public String getPlatformReceipt() {
        return mPlatformReceipt;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    public boolean isTrialMode() {
        return mIsTrialMode;
    }

    /** Epoch ms after which the receipt no longer grants its order; 0 never expires. */
    public long getExpiresAt() {
        return mExpiresAt;
    }
}
