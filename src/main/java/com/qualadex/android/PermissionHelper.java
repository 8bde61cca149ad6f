/*
 * Collects the permissions the app's manifest requests that the platform marks as dangerous and
 * the activity does not hold yet, then asks for all of them in one request.
 * checkRuntimePermissions reads the requested list from the PackageManager, filters each entry
 * through isDangerous and the current grant state, and calls ActivityCompat.requestPermissions
 * only when something is left. The user's answer comes back to the activity's
 * onRequestPermissionsResult under REQUEST_RUNTIME_PERMISSIONS.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the runtime ("dangerous") permissions the manifest requests and the user has not
 * granted yet.
 */
public class PermissionHelper {

    /**
     * The request code the activity's permission result callback receives, so it can tell this
     * request apart from its others.
     */
    private static final int REQUEST_RUNTIME_PERMISSIONS = 300;

    public static void checkRuntimePermissions(@NonNull Activity activity) {
        Debug.v();
        PackageManager packageManager = activity.getPackageManager();
        ArrayList<String> missing = new ArrayList<>();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    if (isDangerous(packageManager, permission)
                            && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info can't be read, the list stays empty and nothing is
            // requested.
            Debug.e(e);
        }
        Debug.v("missing: %s", missing);
        // No request is made when every dangerous permission is already granted.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_RUNTIME_PERMISSIONS);
        }
    }

    private static boolean isDangerous(PackageManager packageManager, String permission) {
        try {
            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
            // protectionLevel also carries flag bits above the base level, so the mask strips them
            // before comparing; without it a dangerous permission with extra flags would be
            // skipped.
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            // A permission the system does not define cannot be granted at run time.
            return false;
        }
    }
}
