/*
 * Adds one to a numeric Localytics custom dimension and mirrors the new count to Carnival for
 * dimensions 9 and 10. Nothing is sent unless Localytics is initialized.
 */
package com.qualadex.android.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.belmenia.sdk.AttributeMap;
import com.belmenia.sdk.Carnival;
import com.qualadex.android.R;
import com.localytics.android.Localytics;

class IncrementCustomDimensionTask extends BaseAnalyticsTask {

    IncrementCustomDimensionTask(@NonNull Context context) {
        super(context);
    }

    @Override
    @WorkerThread
    protected void processTask() {
        if (sAnalytics.isLocalyticsInitialized()) {
            // The current value is read back as an int and incremented, so 4 becomes 5 and is
            // stored as the string "5".
            int nextValue = sAnalytics.getLocalyticsDimensionAsInt(mAnalyticsInfo.customDimension) + 1;
            Localytics.setCustomDimension(mAnalyticsInfo.customDimension, String.valueOf(nextValue));

            if (sAnalytics.isCarnivalInitialized()) {
                AttributeMap attributeMap = new AttributeMap();

                // Any dimension other than 9 or 10 matches no case, and an empty attribute map is
                // still sent to Carnival.
                switch (mAnalyticsInfo.customDimension) {
                    case 9:
                        attributeMap.putInt(mContext.getString(R.string.property_session_count), nextValue);
                        break;
                    case 10:
                        attributeMap.putInt(mContext.getString(R.string.property_answered_practice_questions), nextValue);
                        break;
                }

                Carnival.setAttributes(attributeMap, null);
            }
        }
    }
}
