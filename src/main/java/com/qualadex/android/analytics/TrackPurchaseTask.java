/*
 * Reports one completed purchase to Facebook, Localytics, Carnival, Firebase, AppsFlyer,
 * Crashlytics and Apptimize. The price arrives as a cent count in priceCents, and the currency,
 * product, order and price strings come from the event properties. Each SDK except AppsFlyer and
 * Apptimize is guarded by its own check. Different SDKs receive the amount in different forms: a
 * decimal, raw cents, or the price property string.
 */
package com.qualadex.android.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.appsflyer.AppsFlyerLib;
import com.apptimize.Apptimize;
import com.belmenia.sdk.Carnival;
import com.belmenia.sdk.EventSource;
import com.crashlytics.android.Crashlytics;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.localytics.android.Localytics;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class TrackPurchaseTask extends BaseAnalyticsTask {

    TrackPurchaseTask(@NonNull Context context) {
        super(context);
    }

    @Override
    @WorkerThread
    protected void processTask() {
        Debug.v();

        if (mAnalyticsInfo != null) {
            executePurchase();
        }
    }

    @WorkerThread
    private void executePurchase() {
        Debug.v();

        String currencyCode = mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_currency));
        // Scale 2 turns cents into units, so a priceCents of 499 becomes 4.99.
        BigDecimal currencyAmount = BigDecimal.valueOf(mAnalyticsInfo.priceCents, 2);

        // Facebook events.
        if (sAnalytics.mFacebookLogger != null) {
            Currency currency;
            try {
                // A null currency code throws NullPointerException and an unknown one throws
                // IllegalArgumentException. Both are caught, and the device's default-locale
                // currency is used instead.
                currency = Currency.getInstance(currencyCode);
            } catch (Exception e) {
                Debug.e(e);
                currency = Currency.getInstance(Locale.getDefault());
            }

            sAnalytics.mFacebookLogger.logPurchase(currencyAmount, currency);
            sAnalytics.mFacebookLogger.logEvent(mContext.getString(R.string.event_track_charge));
        }

        // Localytics events.
        if (sAnalytics.isLocalyticsInitialized()) {
            String productId = mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_product_id));
            // When no purchase order matches the product id, both the name and the id fall back to
            // the same not-available string.
            PurchaseOrderAsset purchaseOrder = AssetHelper.loadPurchaseOrder(mContext.getContentResolver(), productId);
            String purchaseOrderName = mContext.getString(R.string.value_na);
            String purchaseOrderId = mContext.getString(R.string.value_na);
            if (purchaseOrder != null) {
                purchaseOrderId = String.valueOf(purchaseOrder.getId());
                purchaseOrderName = purchaseOrder.getName();
            }
            // Localytics receives priceCents as the item price, which is the raw cent count (499),
            // not the decimal amount.
            Localytics.tagPurchased(purchaseOrderName, purchaseOrderId, null, mAnalyticsInfo.priceCents, mAnalyticsInfo.eventProperties);
        }

        // Carnival events.
        if (sAnalytics.isCarnivalInitialized()) {
            Carnival.logEvent(EventSource.SOURCE_LOCALYTICS, mContext.getString(R.string.event_localytics_purchased));
        }

        // Firebase events.
        if (sAnalytics.mFirebaseAnalytics != null) {
            String productId = mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_product_id));

            Bundle bundle = new Bundle();
            bundle.putString("item_id", Analytics.getFirebaseEventValidValue(productId, false));
            // Firebase value and price are also raw cents, and the currency is passed as the
            // unsanitized code, possibly null.
            bundle.putLong("value", mAnalyticsInfo.priceCents);
            bundle.putLong("price", mAnalyticsInfo.priceCents);
            bundle.putString("currency", currencyCode);

            sAnalytics.mFirebaseAnalytics.logEvent(Analytics.getFirebaseEventValidValue(mContext.getString(R.string.event_track_charge), true), bundle);
            // A second event carries the product id in its name, built as the charge event name
            // plus "_" plus the id before sanitizing. A null product id yields a name ending in
            // "_null".
            sAnalytics.mFirebaseAnalytics.logEvent(Analytics.getFirebaseEventValidValue(mContext.getString(R.string.event_track_charge) + "_" + productId, true), bundle);
        }

        // AppsFlyer events.
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        appsFlyerLib.setCurrencyCode(currencyCode);

        Map<String, Object> appsFlyerEventMap = new HashMap<>();
        appsFlyerEventMap.put("af_currency", currencyCode);
        // AppsFlyer price and revenue come from the price property string, not from priceCents.
        appsFlyerEventMap.put("af_price", mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_price)));
        appsFlyerEventMap.put("af_revenue", mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_price)));
        appsFlyerEventMap.put("af_content_id", mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_product_id)));
        appsFlyerEventMap.put("af_quantity", 1);
        appsFlyerEventMap.put("af_content_type", mContext.getString(R.string.event_track_charge));
        appsFlyerEventMap.put("af_receipt_id", mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_order_id)));
        appsFlyerLib.trackEvent(mContext, "af_purchase", appsFlyerEventMap);

        if (sAnalytics.isCrashlyticsInitialized()) {
            Crashlytics.log(mContext.getString(R.string.event_track_charge));
        }

        // Apptimize events.
        Apptimize.track(mContext.getString(R.string.event_apptimize_purchased), mAnalyticsInfo.priceCents);
        // The second Apptimize metric appends a space and the purchase order name from the
        // properties, so each order name gets its own metric alongside the overall one.
        Apptimize.track(mContext.getString(R.string.event_apptimize_purchased) + " " + mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_purchase_order_name)), mAnalyticsInfo.priceCents);
    }
}
