package com.qualadex.android.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.belmenia.sdk.AttributeMap;
import com.belmenia.sdk.Carnival;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.localytics.android.Localytics;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CertificationAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Front of the analytics and messaging SDKs. Each report is a {@link BaseAnalyticsTask} run in
 * order on one background thread. The app's start calls {@link #initialize(Context)}.
 */
public class Analytics {

    /** The advertising id and whether the user limits ad tracking. */
    public static class AdInfo {
        public String id;
        public boolean lat;
    }

    // Firebase names hold at most 40 letters, digits and underscores; values at most 100 chars.
    private static final int FIREBASE_NAME_LENGTH = 40;
    private static final int FIREBASE_VALUE_LENGTH = 100;

    private static Analytics sInstance;

    public volatile AdInfo mAdInfo;
    public AppEventsLogger mFacebookLogger;
    public FirebaseAnalytics mFirebaseAnalytics;

    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private Context mContext;
    private boolean mCarnivalInitialized;
    private boolean mLocalyticsInitialized;
    private boolean mCrashlyticsInitialized;

    public static synchronized Analytics getInstance() {
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    /** Sets up the SDKs whose keys are set, and counts one more session (dimension 9). */
    public void initialize(@NonNull Context context) {
        Debug.v();
        mContext = context.getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        String facebookAppId = mContext.getString(R.string.facebook_app_id);
        if (!TextUtils.isEmpty(facebookAppId)) {
            FacebookSdk.setApplicationId(facebookAppId);
            FacebookSdk.sdkInitialize(mContext);
            mFacebookLogger = AppEventsLogger.newLogger(mContext);
        }

        mLocalyticsInitialized = !TextUtils.isEmpty(mContext.getString(R.string.localytics_app_key));
        mCrashlyticsInitialized = true;

        String carnivalAppKey = mContext.getString(R.string.carnival_app_key);
        mCarnivalInitialized = !TextUtils.isEmpty(carnivalAppKey);
        if (mCarnivalInitialized) {
            Carnival.startEngine(mContext, carnivalAppKey);
        }

        // The lookup blocks on Play services, so it gets its own thread and never holds up tasks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadAdInfo();
            }
        }).start();

        incrementCustomDimension(9);
    }

    private void loadAdInfo() {
        Debug.v();
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            AdInfo adInfo = new AdInfo();
            adInfo.id = info.getId();
            adInfo.lat = info.isLimitAdTrackingEnabled();
            mAdInfo = adInfo;
        } catch (Exception e) {
            // Without Play services there is no advertising id; mAdInfo stays null.
            Debug.e(e);
        }
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public boolean isCarnivalInitialized() {
        return mCarnivalInitialized;
    }

    public boolean isLocalyticsInitialized() {
        return mLocalyticsInitialized;
    }

    public boolean isCrashlyticsInitialized() {
        return mCrashlyticsInitialized;
    }

    public void trackEvent(@StringRes int event) {
        trackEvent(event, new HashMap<String, String>());
    }

    public void trackEvent(@StringRes int event, @Nullable HashMap<String, String> properties) {
        Debug.v();
        BaseAnalyticsTask task = new TrackEventTask(mContext);
        task.mAnalyticsInfo = info(properties);
        task.mAnalyticsInfo.event = mContext.getString(event);
        mExecutor.execute(task);
    }

    public void trackEvent(@StringRes int event, @NonNull CertificationAsset certification) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(mContext.getString(R.string.property_id), String.valueOf(certification.getId()));
        properties.put(mContext.getString(R.string.property_title), certification.getDisplayName());
        trackEvent(event, properties);
    }

    /** Tracks a finished purchase of the order, priced by the store's details when it has them. */
    public void trackPurchase(@NonNull PurchaseOrderAsset purchaseOrder, @NonNull Purchase purchase) {
        Debug.v("purchaseOrder: %s", purchaseOrder);
        HashMap<String, String> properties = new HashMap<>();
        properties.put(mContext.getString(R.string.property_product_id), purchase.getSku());
        properties.put(mContext.getString(R.string.property_order_id), purchase.getOrderId());
        properties.put(mContext.getString(R.string.property_purchase_order_name), purchaseOrder.getName());
        BaseAnalyticsTask task = new TrackPurchaseTask(mContext);
        task.mAnalyticsInfo = info(properties);
        SkuDetails skuDetails = purchaseOrder.getSkuDetails();
        if (skuDetails != null) {
            task.mAnalyticsInfo.eventProperties.put(mContext.getString(R.string.property_currency), skuDetails.getPriceCurrencyCode());
            task.mAnalyticsInfo.eventProperties.put(mContext.getString(R.string.property_price), skuDetails.getPrice());
            task.mAnalyticsInfo.priceCents = skuDetails.getPriceAmountMicros() / 10000;
        }
        mExecutor.execute(task);
    }

    /** Pushes the active user to the SDKs; properties carry the result code and first name. */
    public void identify(@NonNull HashMap<String, String> properties) {
        Debug.v();
        BaseAnalyticsTask task = new IdentifyTask(mContext);
        task.mAnalyticsInfo = info(properties);
        mExecutor.execute(task);
    }

    public void incrementCustomDimension(int dimension) {
        Debug.v("dimension: %d", dimension);
        BaseAnalyticsTask task = new IncrementCustomDimensionTask(mContext);
        task.mAnalyticsInfo = info(null);
        task.mAnalyticsInfo.customDimension = dimension;
        mExecutor.execute(task);
    }

    public void syncAnalyticsData() {
        Debug.v();
        BaseAnalyticsTask task = new SyncDataTask(mContext);
        task.mAnalyticsInfo = info(null);
        mExecutor.execute(task);
    }

    public void tagScreen(@NonNull Activity activity, @NonNull String screen) {
        Debug.v("screen: %s", screen);
        if (mLocalyticsInitialized) {
            Localytics.tagScreen(screen);
        }
    }

    public void setCarnivalAttribute(@NonNull String key, @Nullable String value) {
        Debug.v("%s: %s", key, value);
        if (mCarnivalInitialized) {
            AttributeMap attributeMap = new AttributeMap();
            attributeMap.putString(key, value);
            Carnival.setAttributes(attributeMap, null);
        }
    }

    /** The dimension's stored value as a number; 0 when unset or not a number. */
    public int getLocalyticsDimensionAsInt(int dimension) {
        String value = Localytics.getCustomDimension(dimension);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Reports the highest owned non-trial package (or "n/a"). */
    public void updatePurchasedPackageInfo() {
        Debug.v();
        PurchaseOrderAsset purchaseOrder = UserHelper.getUpgradeStatus(mContext).highestNonTrialActivePurchaseOrder;
        String name = purchaseOrder != null ? purchaseOrder.getName() : mContext.getString(R.string.value_na);
        setAttribute(mContext.getString(R.string.property_purchased_package), name);
    }

    /** Reports the upgrade status (trial active, trial expired, ...). */
    public void updateTrialStatus() {
        Debug.v();
        setAttribute(mContext.getString(R.string.property_trial_status), String.valueOf(UserHelper.getUpgradeStatus(mContext).status));
    }

    private void setAttribute(String key, String value) {
        if (mLocalyticsInitialized) {
            Localytics.setProfileAttribute(key, value);
        }
        setCarnivalAttribute(key, value);
    }

    /**
     * Makes a value fit Firebase: a name (event or parameter) keeps only letters, digits and
     * underscores, starts with a letter and is cut to 40 characters; a value is cut to 100.
     */
    @Nullable
    public static String getFirebaseEventValidValue(@Nullable String value, boolean isName) {
        if (value == null) {
            return null;
        }
        if (!isName) {
            return value.length() > FIREBASE_VALUE_LENGTH ? value.substring(0, FIREBASE_VALUE_LENGTH) : value;
        }
        String name = value.trim().replaceAll("[^A-Za-z0-9_]+", "_").replaceFirst("^[^A-Za-z]+", "");
        return name.length() > FIREBASE_NAME_LENGTH ? name.substring(0, FIREBASE_NAME_LENGTH) : name;
    }

    // Tasks run later, so they get their own copy of the caller's properties.
    private static BaseAnalyticsTask.AnalyticsInfo info(@Nullable HashMap<String, String> properties) {
        BaseAnalyticsTask.AnalyticsInfo info = new BaseAnalyticsTask.AnalyticsInfo();
        if (properties != null) {
            info.eventProperties.putAll(properties);
        }
        return info;
    }
}
