/*
 * Migrates users of a legacy Gwhiz app into the current purchase model. isUpgradingGwhizApp
 * decides whether migration applies: the product must be marked upgradable, the check must not
 * have completed before, and a legacy file must exist on disk. migrateGwhizUser then grants the
 * highest available Tiered Pricing purchase order, either outright for a paid app or, for an
 * in-app-purchase app, only if billing reports an owned purchase with that product id. Success
 * paths end in updateCompleted, which stores the done flag and passes null to the callback;
 * failures pass a not-synced message and leave the flag unset, so the check stays pending.
 */
package com.qualadex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class GwhizHelper {

    /**
     * Default SharedPreferences key set to true once migration finishes; while it is false or
     * absent, isUpgradingGwhizApp can still return true.
     */
    private static final String PREF_CHECKED_GWHIZ_UPGRADE = "pref_checked_gwhiz_upgrade";

    /**
     * Runs only after billing setup succeeded. A non-OK query reports an error; otherwise the
     * first purchase whose SKU equals the order's Google product id becomes a receipt. The
     * migration is marked complete even when no purchase matches, so a user without the legacy
     * purchase is not checked again. The response code and the raw data of the last purchase
     * inspected go out as one analytics event at the end.
     */
    private static void checkPurchaseHistory(@NonNull Context context, @NonNull BillingClient billingClient,
                                             @NonNull PurchaseOrderAsset highestAvailablePurchaseOrder, Callback<String> callback) {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Debug.v("Response code: %d", purchasesResult.getResponseCode());

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(context.getString(R.string.property_billing_service_purchase_response_code), String.valueOf(purchasesResult.getResponseCode()));

        if (purchasesResult.getResponseCode() != BillingClient.BillingResponse.OK) {
            Debug.v("Unable to verify purchase order");
            handleError(context, callback);
            billingClient.endConnection();
        } else {
            if (purchasesResult.getPurchasesList() != null) {
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    parameters.put(context.getString(R.string.property_billing_raw_data), purchase.toString());

                    String gwhizProductId = highestAvailablePurchaseOrder.getGoogleProductId();
                    if (gwhizProductId.equals(purchase.getSku())) {
                        UserHelper.processPurchaseReceipt(context, highestAvailablePurchaseOrder, purchase, purchase.getOrderId());
                        billingClient.endConnection();
                        break;
                    }
                }
            }

            updateCompleted(context, callback);
        }

        Analytics.getInstance().trackEvent(R.string.event_billing_service_purchase_history_response, parameters);
    }

    /**
     * The product variable holds a path appended to the app's data directory, the parent of the
     * files dir. Rather than testing that exact file, the method lists its folder and accepts any
     * regular file whose name starts with the configured name, so a configured prefs.xml would
     * also match prefs.xml.bak.
     */
    private static boolean foundGwhizLegacyFile(@NonNull Context context) {
        Debug.v();

        String gwhizUpgradeFileVar = context.getString(R.string.gwhiz_upgrade_file);
        String gwhizUpgradeFile = AssetHelper.loadProductVar(context, gwhizUpgradeFileVar, "");

        Debug.v("gwhiz_upgrade_file: %s", gwhizUpgradeFile);

        // Plain string concatenation, not File(parent, child), so the configured value needs its
        // own leading separator to form a valid path.
        String filePath = context.getFilesDir().getParent() + gwhizUpgradeFile;
        File gwhizLegacyFile = new File(filePath);
        File legacyPath = gwhizLegacyFile.getParentFile();

        Debug.v("Search for matching files on device");
        // A missing folder, or a null listing from listFiles, counts as no legacy file.
        if (legacyPath != null) {
            File[] files = legacyPath.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().startsWith(gwhizLegacyFile.getName())) {
                        Debug.v("Found a Gwhiz legacy file");
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Tolerates a null callback and passes the user-facing not-synced message string.
     */
    private static void handleError(@NonNull Context context, Callback<String> callback) {
        if (callback != null) {
            callback.handleResult(context.getString(R.string.ua_purchase_receipts_not_synced));
        }
    }

    private static boolean hasCheckedGwhizUpgrade(@NonNull Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(PREF_CHECKED_GWHIZ_UPGRADE, false);
    }

    /**
     * The product flag and the stored preference are checked before the directory scan, so the
     * scan only runs when both allow it.
     */
    public static boolean isUpgradingGwhizApp(@NonNull Context context) {
        Debug.v("Checking for Gwhiz Upgrade");

        String gwhizUpgradableAppVar = context.getString(R.string.gwhiz_upgradable_app);
        boolean gwhizUpgradableApp = AssetHelper.loadProductVar(context, gwhizUpgradableAppVar, false);

        Debug.v("gwhizUpgradableApp: %b", gwhizUpgradableApp);
        return gwhizUpgradableApp && !hasCheckedGwhizUpgrade(context) && foundGwhizLegacyFile(context);
    }

    /**
     * The callback receives null on success or an error message string; on the billing path it is
     * called later from billing listener callbacks, not before this method returns.
     */
    public static void migrateGwhizUser(@NonNull final Context context, @NonNull UserAsset user, @NonNull final Callback<String> callback) {
        Debug.v("Migrating Gwhiz User");

        // Without a purchase order of that pricing type the user is reported as not synced and
        // nothing is stored, so the flag stays false.
        final PurchaseOrderAsset highestAvailablePurchaseOrder = AssetHelper.loadPurchaseOrderHighestAvailable(context.getContentResolver(),
                user, "Tiered Pricing");
        if (highestAvailablePurchaseOrder == null) {
            callback.handleResult(context.getString(R.string.ua_purchase_receipts_not_synced));
            return;
        }

        String gwhizPaidAppVar = context.getString(R.string.gwhiz_paid_app);
        boolean gwhizPaidApp = AssetHelper.loadProductVar(context, gwhizPaidAppVar, false);

        Debug.v("gwhiz_paid_app: %b", gwhizPaidApp);
        if (gwhizPaidApp) {
            Debug.v("App is paid. Granting highest access...");

            // A paid app has no store receipt to check, so an order id is built from a fixed
            // prefix and the SHA1 of a random UUID, making each grant's id different, and no
            // Purchase is passed.
            String orderId = "gwhiz_com.qualadex.gre_" + Utils.SHA1(UUID.randomUUID().toString());
            UserHelper.processPurchaseReceipt(context, highestAvailablePurchaseOrder, null, orderId);
            updateCompleted(context, callback);
        } else {
            Debug.v("App has in-app purchases. Checking product ownership...");

            // Purchase updates are ignored because this flow only reads existing purchases and
            // never starts a new one.
            final BillingClient billingClient = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases) {
                }
            }).build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                    if (billingResponseCode != BillingClient.BillingResponse.OK) {
                        handleError(context, callback);
                        billingClient.endConnection();
                    } else {
                        checkPurchaseHistory(context, billingClient, highestAvailablePurchaseOrder, callback);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    handleError(context, callback);
                    billingClient.endConnection();
                }
            });
        }
    }

    /**
     * commit() rather than apply() writes the flag synchronously, so it is stored before the
     * callback runs and before any later isUpgradingGwhizApp check.
     */
    @SuppressLint("ApplySharedPref")
    private static void updateCompleted(@NonNull Context context, Callback<String> callback) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putBoolean(PREF_CHECKED_GWHIZ_UPGRADE, true)
                .commit();

        if (callback != null) {
            callback.handleResult(null);
        }
    }
}
