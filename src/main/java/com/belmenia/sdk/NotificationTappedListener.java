package com.belmenia.sdk;

import android.content.Context;
import android.os.Bundle;

/**
 * Told when the user opens the app from one of the SDK's notifications, with the push's data.
 */
public interface NotificationTappedListener {
    void onNotificationTapped(Context context, Bundle data);
}
