package com.qualadex.android;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.qualadex.android.provider.DatabaseContract;

/**
 * Keeps the active user across an app data reset.
 */
public class UserUtils {

    /**
     * When no user is active but the database holds one (the preferences were cleared, or the
     * user came with the content), that user becomes active again.
     */
    public static void restoreUserForAppReset(@NonNull Context context) {
        Debug.v();
        if (!TextUtils.isEmpty(UserHelper.getActiveUser(context))) {
            return;
        }
        Cursor cursor = context.getContentResolver().query(DatabaseContract.buildTableUri("users"), new String[]{"id"}, null, null, "updated_at DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                UserHelper.setActiveUser(context, cursor.getString(0));
            }
            cursor.close();
        }
    }
}
