/*
 * Loads, off the main thread, the purchase orders of one type name through AssetHelper and drops
 * the free ones. The filtered list is kept in mPurchaseOrderAssets. That field also marks a
 * finished load, so onStartLoading forces a load only until the first load has completed.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;

/**
 * Loads the paid purchase orders of one type, by level, that an upgrade screen offers. Never null.
 */
public class PurchaseOrderUpgradeLoader extends AsyncTaskLoader<ArrayList<PurchaseOrderAsset>> {

    private String mPurchaseOrderTypeName;
    private ArrayList<PurchaseOrderAsset> mPurchaseOrderAssets;

    public PurchaseOrderUpgradeLoader(@NonNull Context context, @NonNull String purchaseOrderTypeName) {
        super(context);
        Debug.v("type: %s", purchaseOrderTypeName);
        mPurchaseOrderTypeName = purchaseOrderTypeName;
    }

    @Override
    protected void onStartLoading() {
        if (mPurchaseOrderAssets == null) {
            forceLoad();
        }
    }

    @Override
    public ArrayList<PurchaseOrderAsset> loadInBackground() {
        Debug.v();
        // Starts empty, so a type with no orders, or with only free ones, yields an empty list.
        ArrayList<PurchaseOrderAsset> purchaseOrderAssets = new ArrayList<>();
        // The list keeps the order in which AssetHelper returns the orders.
        for (PurchaseOrderAsset purchaseOrderAsset : AssetHelper.loadAllPurchaseOrders(getContext().getContentResolver(), mPurchaseOrderTypeName)) {
            // A free order has nothing to buy.
            if (!purchaseOrderAsset.isFree()) {
                purchaseOrderAssets.add(purchaseOrderAsset);
            }
        }
        mPurchaseOrderAssets = purchaseOrderAssets;
        return mPurchaseOrderAssets;
    }
}
