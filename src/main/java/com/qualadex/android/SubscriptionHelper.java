package com.qualadex.android;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * A subscription's store terms in words: the free trial in days (0 = none), the billing
     * period ("month"), and the introductory price's period (null = no intro price), number of
     * cycles, whole length ("3 months") and discount in percent off the regular price.
     */
    public static class Details {

        private static final Pattern PERIOD = Pattern.compile("P(\\d+)([DWMY])");

        public int trialPeriod;
        public String subscriptionPricePeriod;
        public String introPricePeriod;
        public int introPriceCycles;
        public String introDuration;
        public String percentDiscount;

        /**
         * @param lowerCase periods in lower case, to go inside a sentence.
         */
        public Details(@NonNull Context context, @NonNull SkuDetails skuDetails, boolean lowerCase) {
            Debug.v("skuDetails: %s", skuDetails);
            Resources resources = context.getResources();
            trialPeriod = TimePeriod.parse(skuDetails.getFreeTrialPeriod()).getDays();
            subscriptionPricePeriod = periodName(resources, skuDetails.getSubscriptionPeriod(), 1, lowerCase);
            if (!TextUtils.isEmpty(skuDetails.getIntroductoryPrice())) {
                introPriceCycles = TextUtils.isEmpty(skuDetails.getIntroductoryPriceCycles()) ? 1 : Integer.parseInt(skuDetails.getIntroductoryPriceCycles());
                introPricePeriod = periodName(resources, skuDetails.getIntroductoryPricePeriod(), 1, lowerCase);
                introDuration = periodName(resources, skuDetails.getIntroductoryPricePeriod(), introPriceCycles, lowerCase);
                long priceMicros = skuDetails.getPriceAmountMicros();
                long introMicros = Long.parseLong(skuDetails.getIntroductoryPriceAmountMicros());
                percentDiscount = priceMicros > 0 ? String.valueOf(Math.round(100 - introMicros * 100.0 / priceMicros)) : "0";
            }
        }

        /**
         * "P1M" as "month", "P3M" (or "P1M" times 3) as "3 months"; null when unreadable.
         */
        @Nullable
        private static String periodName(Resources resources, @Nullable String period, int times, boolean lowerCase) {
            Matcher matcher = PERIOD.matcher(period == null ? "" : period);
            if (!matcher.matches()) {
                return null;
            }
            int count = Integer.parseInt(matcher.group(1)) * times;
            int pluralsId;
            switch (matcher.group(2)) {
                case "D":
                    pluralsId = R.plurals.x_days;
                    break;
                case "W":
                    pluralsId = R.plurals.x_weeks;
                    break;
                case "M":
                    pluralsId = R.plurals.x_months;
                    break;
                default:
                    pluralsId = R.plurals.x_years;
                    break;
            }
            String name = resources.getQuantityString(pluralsId, count, count);
            if (count == 1) {
                // One period reads without its number: "month".
                name = name.replaceFirst("^1\\s*", "");
            }
            return lowerCase ? name.toLowerCase(Locale.getDefault()) : name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
        }
    }
}
