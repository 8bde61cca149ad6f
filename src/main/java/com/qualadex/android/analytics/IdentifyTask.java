/*
 * Pushes the signed-in user's identity and the outcome of a sign-in step to the crash reporter,
 * A/B testing, support and analytics SDKs. It first reads the result code and first name from the
 * shared event properties, then loads the active user. Next it builds a Localytics Customer from
 * those values. That Customer feeds the Localytics and Carnival blocks, and each block runs only
 * when its SDK reports it is initialized. Last, the task refreshes purchased-package and trial
 * status and records which store installed the app.
 */
package com.qualadex.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.apptimize.Apptimize;
import com.belmenia.sdk.AttributeMap;
import com.belmenia.sdk.Carnival;
import com.belmenia.sdk.EventSource;
import com.crashlytics.android.Crashlytics;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.localytics.android.Customer;
import com.localytics.android.Localytics;

import java.util.ArrayList;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

class IdentifyTask extends BaseAnalyticsTask {

    IdentifyTask(@NonNull Context context) {
        super(context);
    }

    @Override
    @WorkerThread
    protected void processTask() {
        Debug.v();

        // executeIdentify dereferences mAnalyticsInfo on its first line, so when it is null the
        // whole task does nothing.
        if (mAnalyticsInfo != null) {
            executeIdentify();
        }
    }

    @WorkerThread
    private void executeIdentify() {
        Debug.v();

        String resultCodeString = mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_result_code));
        // A missing result code becomes 0, which matches no case in either switch below, so only
        // attributes are sent. A non-numeric value makes parseInt throw NumberFormatException out
        // of the task.
        int resultCode = resultCodeString == null ? 0 : Integer.parseInt(resultCodeString);

        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        Debug.v("user: %s", user);

        // email stays null when no user loads, and the Customer below is then built with a null id
        // and email.
        String email = null;
        if (user != null) {
            email = user.getEmail();

            if (sAnalytics.isCrashlyticsInitialized()) {
                Crashlytics.setUserEmail(email);
                Crashlytics.setBool(mContext.getString(R.string.property_user_tester), user.isTester());
            }

            Apptimize.setCustomerUserId(String.valueOf(user.getId()));

            AnonymousIdentity.Builder anonBuilder = new AnonymousIdentity.Builder();
            anonBuilder.withNameIdentifier(user.getFirstName());
            anonBuilder.withEmailIdentifier(email);
            Zendesk.INSTANCE.setIdentity(anonBuilder.build());
            // Support is initialized after the anonymous identity is set, on every identify run
            // that has a user.
            Support.INSTANCE.init(Zendesk.INSTANCE);
        }

        // The first name comes from the event properties, not from the loaded user, and must be
        // read before the clear below empties the map.
        String firstName = mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.first_name));

        Customer customer = new Customer.Builder()
                .setCustomerId(email)
                .setEmailAddress(email)
                .setFirstName(firstName)
                .build();

        // The map belongs to mAnalyticsInfo, so anything that reads eventProperties after this
        // point sees it empty. Both reads above depend on running first.
        mAnalyticsInfo.eventProperties.clear();

        if (Analytics.getInstance().isLocalyticsInitialized()) {

            if (Analytics.getInstance().mAdInfo != null) {
                Localytics.setProfileAttribute(mContext.getString(R.string.property_google_advertising_id), Analytics.getInstance().mAdInfo.id);
                Localytics.setProfileAttribute(mContext.getString(R.string.property_google_advertising_lat), String.valueOf(Analytics.getInstance().mAdInfo.lat));
            }

            Localytics.setProfileAttribute(mContext.getString(R.string.property_android_user), String.valueOf(true));
            Localytics.setProfileAttribute(mContext.getString(R.string.property_app_name), App.getInstance(mContext).getProductName());
            Localytics.setProfileAttribute(mContext.getString(R.string.first_name), customer.getFirstName());
            // Custom dimension 0 receives the raw email, which is null when no user was loaded.
            Localytics.setCustomDimension(0, email);
            Localytics.setCustomerId(customer.getCustomerId());
            Localytics.setCustomerEmail(customer.getEmailAddress());
            Localytics.setCustomerFirstName(customer.getFirstName());

            // Codes 201 and 204 tag a login and 202 and 205 tag a registration, the first of each
            // pair with the native method value and the second with the Facebook one. Code 203
            // tags a logout, and any other code, including the default 0, tags nothing.
            switch (resultCode) {
                case 201:
                    Localytics.tagCustomerLoggedIn(customer, mContext.getString(R.string.value_native), null);
                    break;
                case 202:
                    Localytics.tagCustomerRegistered(customer, mContext.getString(R.string.value_native), null);
                    break;
                case 203:
                    Localytics.tagCustomerLoggedOut(null);
                    break;
                case 204:
                    Localytics.tagCustomerLoggedIn(customer, mContext.getString(R.string.value_facebook), null);
                    break;
                case 205:
                    Localytics.tagCustomerRegistered(customer, mContext.getString(R.string.value_facebook), null);
                    break;
                default:
                    break;
            }

            if (user != null) {
                // Set the custom dimension to the payment method of the last owned purchase order's receipt.
                ArrayList<PurchaseOrderAsset> purchaseOrders = AssetHelper.loadPurchaseOrdersOwned(mContext.getContentResolver(), user, App.getInstance(mContext).getPurchaseOrderTypeName(), false, true, false, false, false);
                if (!purchaseOrders.isEmpty()) {
                    // The last element of the list is taken. With three orders, the order at index
                    // 2 is used. If that order has no receipt, dimension 7 is left as it was.
                    PurchaseOrderAsset latestPurchaseOrder = purchaseOrders.get(purchaseOrders.size() - 1);
                    PurchaseReceiptAsset latestPurchaseReceipt = latestPurchaseOrder.getPurchaseReceipt();

                    if (latestPurchaseReceipt != null) {
                        Localytics.setCustomDimension(7, latestPurchaseReceipt.getPaymentMethod());
                    }
                }
            }
        }

        if (Analytics.getInstance().isCarnivalInitialized()) {
            AttributeMap attributeMap = new AttributeMap();
            attributeMap.putString(mContext.getString(R.string.property_app_name), App.getInstance(mContext).getProductName());
            attributeMap.putString(mContext.getString(R.string.first_name), customer.getFirstName());
            attributeMap.putString(mContext.getString(R.string.property_email), customer.getEmailAddress());

            if (Analytics.getInstance().mAdInfo != null) {
                attributeMap.putString(mContext.getString(R.string.property_google_advertising_id), Analytics.getInstance().mAdInfo.id);
                attributeMap.putString(mContext.getString(R.string.property_google_advertising_lat), String.valueOf(Analytics.getInstance().mAdInfo.lat));
            }

            Carnival.setUserId(customer.getCustomerId(), null);
            Carnival.setUserEmail(customer.getEmailAddress(), null);
            Carnival.setAttributes(attributeMap, null);

            // This uses the same code grouping as the Localytics switch, but native and Facebook
            // variants collapse into one Carnival event each.
            switch (resultCode) {
                case 201:
                case 204:
                    Carnival.logEvent(EventSource.SOURCE_LOCALYTICS, mContext.getString(R.string.event_localytics_logged_in));
                    break;
                case 202:
                case 205:
                    Carnival.logEvent(EventSource.SOURCE_LOCALYTICS, mContext.getString(R.string.event_localytics_registered));
                    break;
                case 203:
                    Carnival.logEvent(EventSource.SOURCE_LOCALYTICS, mContext.getString(R.string.event_localytics_logged_out));
                    break;
                default:
                    break;
            }
        }

        // These two updates run whether or not any SDK is initialized.
        sAnalytics.updatePurchasedPackageInfo();
        sAnalytics.updateTrialStatus();

        String appStore = mContext.getString(R.string.property_unavailable);

        String installerPackageName = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
        // Only the exact Google Play Store installer package switches the value. A null installer,
        // for example on a sideloaded install, or any other store keeps the unavailable value. The
        // isEmpty check keeps equals from running on null.
        if (!TextUtils.isEmpty(installerPackageName) && installerPackageName.equals("com.android.vending")) {
            appStore = mContext.getString(R.string.value_google_play);
        }

        if (sAnalytics.isCrashlyticsInitialized()) {
            Crashlytics.setString(mContext.getString(R.string.property_app_store), appStore);
        }
    }
}
