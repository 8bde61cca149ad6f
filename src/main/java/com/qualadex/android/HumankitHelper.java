/*
 * Lazily creates one HumanMind client for the app and answers whether its features can be offered.
 * initialize builds the client only when both API credentials are configured and the experiment
 * does not hide the feature; until then isHumankitSetup, isHumankitAvailable and
 * isModuleDownloaded all return false. Availability also requires the user's effective purchase
 * type to be a subscription.
 */
package com.qualadex.android;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrivo.humansdk.HumanMind;

public class HumankitHelper {

    /**
     * Process-wide instance created on the first getInstance call; synchronized so concurrent
     * first calls share one object.
     */
    private static HumankitHelper sInstance;

    @Nullable
    private HumanMind mHumanMind;

    private HumankitHelper() {
        Debug.v();
    }

    public static synchronized HumankitHelper getInstance() {
        Debug.v();

        if (sInstance == null) {
            sInstance = new HumankitHelper();
        }

        return sInstance;
    }

    /**
     * Does nothing once the client exists; when credentials are missing or the feature is hidden,
     * later calls check again and may create it then.
     */
    public void initialize(@NonNull Context context) {
        Debug.v("mHumanMind: %s", mHumanMind);

        if (mHumanMind == null) {
            String apiKeyVar = context.getString(R.string.humankit_api_key);
            String apiKey = AssetHelper.loadProductVar(context, apiKeyVar, null);

            String apiSecretVar = context.getString(R.string.humankit_api_secret);
            String apiSecret = AssetHelper.loadProductVar(context, apiSecretVar, null);

            boolean hideHumankit = ApptimizeHelper.hideHumankit(context);

            Debug.v("hasApiKey: %b, hasApiSecret: %b, hideHumankit: %b",
                    !TextUtils.isEmpty(apiKey), !TextUtils.isEmpty(apiSecret), hideHumankit);

            if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(apiSecret)) {
                return;
            }

            if (hideHumankit) {
                return;
            }

            // The application context keeps the client from holding on to the calling Activity.
            mHumanMind = new HumanMind(context.getApplicationContext(), apiKey, apiSecret);
            mHumanMind.setInterface(() -> Debug.v("Modules Downloaded"));
        }
    }

    /**
     * The user type comes from the active trial order if there is one, else a paid non-trial
     * order, else the app's default order type; a free non-trial order falls through to the app
     * default. Only a type equal to Subscription, ignoring case, makes the feature available.
     */
    public boolean isHumankitAvailable(@NonNull Context context) {
        Debug.v();

        boolean result = false;
        if (isHumankitSetup()) {
            String userType;
            UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);

            if (upgradeStatus.highestTrialActivePurchaseOrder != null) {
                Debug.v("User is in trial");
                userType = upgradeStatus.highestTrialActivePurchaseOrder.getPurchaseOrderTypeName();
            } else if (upgradeStatus.highestNonTrialActivePurchaseOrder != null && !upgradeStatus.highestNonTrialActivePurchaseOrder.isFree()) {
                Debug.v("User is premium or subscribed");
                userType = upgradeStatus.highestNonTrialActivePurchaseOrder.getPurchaseOrderTypeName();
            } else {
                Debug.v("User is free");
                userType = com.qualadex.android.model.App.getInstance(context).getPurchaseOrderTypeName();
            }

            Debug.v("userType: %s", userType);
            result = "Subscription".equalsIgnoreCase(userType);
        }

        Debug.v("isHumankitAvailable: %b", result);
        return result;
    }

    public boolean isHumankitSetup() {
        return mHumanMind != null;
    }

    public boolean isModuleDownloaded(@NonNull String moduleUuid) {
        return isHumankitSetup() && mHumanMind.moduleDownloaded(moduleUuid);
    }
}
