package com.qualadex.android.model;

import com.android.billingclient.api.SkuDetails;
import com.qualadex.android.annotation.Api;

/**
 * A product the user can own: free or bought through Play (google_product_id), unlocking
 * navigation items, categories, topics, monographs and attachments by id. A receipt marks it owned.
 */
@Api(path = "purchase_orders")
public class PurchaseOrderAsset extends BaseAsset {

    public static final Creator<PurchaseOrderAsset> CREATOR = new AssetCreator<>(PurchaseOrderAsset.class);

    private String mName;
    private String mGoogleProductId;
    private String mPurchaseOrderTypeName;
    private boolean mIsFree;
    private String mDescriptionHtml;
    private String mUpgradeImageUrl;
    private boolean mHideIntroPricing;
    private int[] mNavigationItemIds;
    private int[] mCategoryIds;
    private int[] mTopicIds;
    private int[] mMonographIds;
    private int[] mAttachmentIds;
    private PurchaseReceiptAsset mPurchaseReceipt;
    // Not stored: fetched from the store each time.
    private transient SkuDetails mSkuDetails;

    public String getName() {
        return mName;
    }

    public String getGoogleProductId() {
        return mGoogleProductId;
    }

    public String getPurchaseOrderTypeName() {
        return mPurchaseOrderTypeName;
    }

    public boolean isFree() {
        return mIsFree;
    }

    public String getDescriptionHtml() {
        return mDescriptionHtml;
    }

    public String getUpgradeImageUrl() {
        return mUpgradeImageUrl;
    }

    public int[] getNavigationItemIds() {
        return mNavigationItemIds;
    }

    public int[] getCategoryIds() {
        return mCategoryIds;
    }

    public int[] getTopicIds() {
        return mTopicIds;
    }

    public int[] getMonographIds() {
        return mMonographIds;
    }

    public int[] getAttachmentIds() {
        return mAttachmentIds;
    }

    public PurchaseReceiptAsset getPurchaseReceipt() {
        return mPurchaseReceipt;
    }

    public void setPurchaseReceipt(PurchaseReceiptAsset purchaseReceipt) {
        mPurchaseReceipt = purchaseReceipt;
    }

    public boolean hideIntroPricing() {
        return mHideIntroPricing;
    }

    /** The store's price details, once BaseUpgradeFragment has fetched them; null before. */
    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        mSkuDetails = skuDetails;
    }
}
