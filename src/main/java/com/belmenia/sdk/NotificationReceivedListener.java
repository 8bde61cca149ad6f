package com.belmenia.sdk;

import android.content.Context;
import android.os.Bundle;

/**
 * Told of every push the SDK receives, with the push's data.
 */
public interface NotificationReceivedListener {
    void onNotificationReceived(Context context, Bundle data);
}
