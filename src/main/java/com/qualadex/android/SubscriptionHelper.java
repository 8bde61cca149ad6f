package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;

/**
 * Which subscription the user has and which one the app offers.
 */
public class SubscriptionHelper {

    /**
     * The plan offered on launch: the highest one of the app's type the user does not own, or
     * null when every plan is owned.
     */
    @Nullable
    public static PurchaseOrderAsset getPreferredPurchaseOrderAsset(@NonNull Context context) {
        Debug.v();
        return AssetHelper.loadPurchaseOrderHighestAvailable(context.getContentResolver(), null, App.getInstance(context).getPurchaseOrderTypeName());
    }

    /**
     * The Play product id of the highest paid plan the user holds (trials included), or null;
     * buying another plan replaces it.
     */
    @Nullable
    public static String getCurrentlySubscribedSku(@NonNull Context context) {
        Debug.v();
        ArrayList<PurchaseOrderAsset> owned = AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), null,
                App.getInstance(context).getPurchaseOrderTypeName(), false, true, false, false, true);
        return owned.isEmpty() ? null : owned.get(0).getGoogleProductId();
    }
}
