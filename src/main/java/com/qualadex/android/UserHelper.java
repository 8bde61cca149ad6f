package com.qualadex.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The user's session and preferences: the active user, recent searches, one-time prompts, and
 * where the user stands on upgrading.
 */
public class UserHelper {

    private static final String PREF_ACTIVE_USER = "pref_active_user";
    private static final String PREF_RECENT_SEARCHES = "pref_recent_searches";
    private static final String PREF_VIEWED_UPGRADE_POPUP = "pref_viewed_upgrade_screen_popup";
    private static final String PREF_ASKED_FOR_IMPORTANT_DATES = "pref_asked_for_important_dates";
    private static final int MAX_RECENT_SEARCHES = 10;

    /**
     * Where the user stands: in a trial, past a trial with nothing paid, able to buy more, or
     * owning the highest order.
     */
    public static class UpgradeStatus {

        public enum Status {
            UPGRADE_AVAILABLE,
            TRIAL_ACTIVE,
            TRIAL_EXPIRED,
            UPGRADED
        }

        public Status status;
        /** The highest owned order whose receipt is a running trial. */
        public PurchaseOrderAsset highestTrialActivePurchaseOrder;
        /** The highest owned order that is not a trial (a free order counts). */
        public PurchaseOrderAsset highestNonTrialActivePurchaseOrder;
        /** The order whose trial receipt expired last. */
        public PurchaseOrderAsset latestExpiredPurchaseOrder;
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The id of the signed-in user, or null. */
    @Nullable
    public static String getActiveUser(@NonNull Context context) {
        return preferences(context).getString(PREF_ACTIVE_USER, null);
    }

    static void setActiveUser(@NonNull Context context, @Nullable String userId) {
        Debug.v("userId: %s", userId);
        preferences(context).edit().putString(PREF_ACTIVE_USER, userId).apply();
    }

    /**
     * The app's purchase orders decide: a running trial first, then an expired trial when no
     * paid order is owned, then whether an order above the owned ones can be bought.
     */
    @NonNull
    public static UpgradeStatus getUpgradeStatus(@NonNull Context context) {
        Debug.v();
        UpgradeStatus upgradeStatus = new UpgradeStatus();
        boolean available = false;
        boolean paid = false;
        for (PurchaseOrderAsset purchaseOrder : AssetHelper.loadAllPurchaseOrders(context.getContentResolver(), App.getInstance(context).getPurchaseOrderTypeName())) {
            PurchaseReceiptAsset receipt = purchaseOrder.getPurchaseReceipt();
            if (PurchaseOrderHelper.isOwned(purchaseOrder)) {
                // Orders come by level, so the last one owned is the highest.
                if (receipt != null && receipt.isTrialMode()) {
                    upgradeStatus.highestTrialActivePurchaseOrder = purchaseOrder;
                } else {
                    upgradeStatus.highestNonTrialActivePurchaseOrder = purchaseOrder;
                    paid |= !purchaseOrder.isFree();
                }
                available = false;
            } else {
                available = true;
                if (receipt != null && receipt.isTrialMode() && (upgradeStatus.latestExpiredPurchaseOrder == null
                        || receipt.getExpiresAt() > upgradeStatus.latestExpiredPurchaseOrder.getPurchaseReceipt().getExpiresAt())) {
                    upgradeStatus.latestExpiredPurchaseOrder = purchaseOrder;
                }
            }
        }
        if (upgradeStatus.highestTrialActivePurchaseOrder != null) {
            upgradeStatus.status = UpgradeStatus.Status.TRIAL_ACTIVE;
        } else if (upgradeStatus.latestExpiredPurchaseOrder != null && !paid) {
            upgradeStatus.status = UpgradeStatus.Status.TRIAL_EXPIRED;
        } else if (available) {
            upgradeStatus.status = UpgradeStatus.Status.UPGRADE_AVAILABLE;
        } else {
            upgradeStatus.status = UpgradeStatus.Status.UPGRADED;
        }
        Debug.v("status: %s", upgradeStatus.status);
        return upgradeStatus;
    }

    public static boolean hasViewedUpgradeScreenPopup(@NonNull Context context) {
        return preferences(context).getBoolean(PREF_VIEWED_UPGRADE_POPUP, false);
    }

    public static void setViewedUpgradeScreenPopup(@NonNull Context context) {
        Debug.v();
        preferences(context).edit().putBoolean(PREF_VIEWED_UPGRADE_POPUP, true).apply();
    }

    public static void setAskedForImportantDates(@NonNull Context context) {
        Debug.v();
        preferences(context).edit().putBoolean(PREF_ASKED_FOR_IMPORTANT_DATES, true).apply();
    }

    /**
     * @param newestFirst false gives the oldest first.
     */
    @NonNull
    public static ArrayList<SavedSearch> getRecentSearches(@NonNull Context context, boolean newestFirst) {
        String json = preferences(context).getString(PREF_RECENT_SEARCHES, null);
        ArrayList<SavedSearch> searches = json == null ? null : new Gson().<ArrayList<SavedSearch>>fromJson(json, new TypeToken<ArrayList<SavedSearch>>() {
        }.getType());
        if (searches == null) {
            searches = new ArrayList<>();
        }
        if (!newestFirst) {
            Collections.reverse(searches);
        }
        return searches;
    }

    /**
     * Puts the search first; the same item opened again moves up rather than repeating. Only the
     * last ten are kept.
     */
    public static void addRecentSearch(@NonNull Context context, @NonNull SavedSearch savedSearch) {
        Debug.v("search: %s", savedSearch.getTitle());
        ArrayList<SavedSearch> searches = getRecentSearches(context, true);
        searches.remove(savedSearch);
        searches.add(0, savedSearch);
        while (searches.size() > MAX_RECENT_SEARCHES) {
            searches.remove(searches.size() - 1);
        }
        preferences(context).edit().putString(PREF_RECENT_SEARCHES, new Gson().toJson(searches)).apply();
    }

    public static void clearRecentSearches(@NonNull Context context) {
        Debug.v();
        preferences(context).edit().remove(PREF_RECENT_SEARCHES).apply();
    }

    /**
     * Stores a receipt for the order, which makes it owned: the store purchase's data when there
     * is one, otherwise the order id alone (e.g. a grant migrated from a legacy app).
     */
    public static void processPurchaseReceipt(@NonNull Context context, @NonNull PurchaseOrderAsset purchaseOrderAsset,
                                              @Nullable Purchase purchase, @Nullable String orderId) {
        Debug.v("purchaseOrder: %s, orderId: %s", purchaseOrderAsset, orderId);
        ContentValues values = new ContentValues();
        values.put("purchase_order_id", purchaseOrderAsset.getId());
        values.put("user_id", getActiveUser(context));
        values.put("platform_receipt", purchase != null ? purchase.getOriginalJson() : orderId);
        values.put("payment_method", purchase != null ? "google_play" : "grant");
        values.put("order_id", orderId);
        context.getContentResolver().insert(DatabaseContract.buildTableUri("purchase_receipts"), values);
    }
}
