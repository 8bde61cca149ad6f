package com.qualadex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.qualadex.android.model.App;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Small helpers the screens share: resources by name, local image copies, support e-mail,
 * network state and formatting.
 */
public class Utils {

    /**
     * Builds and starts an e-mail to the product's support address.
     */
    public static class SupportEmailIntentBuilder {

        private final Activity mActivity;
        private String mSubject;
        private String mBody;

        public SupportEmailIntentBuilder(@NonNull Activity activity) {
            mActivity = activity;
            mSubject = App.getInstance(activity).getProductName();
        }

        public SupportEmailIntentBuilder setSubject(@Nullable String subject) {
            mSubject = subject;
            return this;
        }

        public SupportEmailIntentBuilder setBody(@Nullable String body) {
            mBody = body;
            return this;
        }

        public void startIntent() {
            Debug.v("subject: %s", mSubject);
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(App.getInstance(mActivity).getProductEmail())));
            intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
            intent.putExtra(Intent.EXTRA_TEXT, mBody);
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Debug.e(e);
            }
        }
    }

    /** The drawable resource with this name, or 0. */
    public static int getResourceDrawableFromString(@NonNull Context context, @Nullable String name) {
        return TextUtils.isEmpty(name) ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** Shows the named drawable in the view; false (view unchanged) when there is none. */
    public static boolean setResourceDrawableFromString(@NonNull Context context, @NonNull ImageView imageView, @Nullable String name) {
        int id = getResourceDrawableFromString(context, name);
        if (id != 0) {
            imageView.setImageResource(id);
        }
        return id != 0;
    }

    /**
     * The colour named "nav_color_" plus the item's icon id, else the app's primary colour.
     */
    public static int getNavigationItemColor(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        int id = context.getResources().getIdentifier("nav_color_" + navigationItemAsset.getNavigationIconId(), "color", context.getPackageName());
        return ContextCompat.getColor(context, id != 0 ? id : R.color.colorPrimary);
    }

    /**
     * The in-app destination of a link such as app://open?destination=topic&resource_id=2
     * (optional extra_int, extra_string and name), or null without a destination.
     */
    @Nullable
    public static NavigationItemAsset getNavigationItemAssetFromUri(@Nullable Uri uri) {
        Debug.v(uri);
        if (uri == null || uri.isOpaque() || TextUtils.isEmpty(uri.getQueryParameter("destination"))) {
            return null;
        }
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination(uri.getQueryParameter("destination"));
        navigationItemAsset.setName(uri.getQueryParameter("name"));
        navigationItemAsset.setExtraString(uri.getQueryParameter("extra_string"));
        try {
            navigationItemAsset.setResourceId(parseInt(uri.getQueryParameter("resource_id")));
            navigationItemAsset.setExtraInt(parseInt(uri.getQueryParameter("extra_int")));
        } catch (NumberFormatException e) {
            return null;
        }
        return navigationItemAsset;
    }

    private static int parseInt(@Nullable String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * The path of the local copy of an image url (files/images/SHA1 of the url) if it was saved,
     * else null; asUri gives it as a file: uri for image loaders.
     */
    @Nullable
    public static String getImagePathIfExists(@NonNull Context context, @Nullable String url, boolean asUri) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File file = new File(new File(context.getFilesDir(), "images"), SHA1(url));
        if (!file.exists()) {
            return null;
        }
        return asUri ? Uri.fromFile(file).toString() : file.getAbsolutePath();
    }

    public static void deleteFile(@Nullable String path) {
        Debug.v("path: %s", path);
        if (path != null && !new File(path).delete()) {
            Debug.v("not deleted: %s", path);
        }
    }

    /** Lower-case hex SHA-1 of the text's UTF-8 bytes. */
    public static String SHA1(@NonNull String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The duration in an attachment's content meta ({"duration": seconds}) as m:ss or h:mm:ss. */
    @NonNull
    public static String getAttachmentDurationString(@Nullable JsonObject contentMeta) {
        int seconds = contentMeta != null && contentMeta.has("duration") ? contentMeta.get("duration").getAsInt() : 0;
        return DateUtils.formatElapsedTime(seconds);
    }

    /** E.g. "5 minutes ago". */
    @NonNull
    public static String getTimeRelativeToNow(@NonNull Context context, long timeMillis) {
        return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** A shuffled copy; the list given is left as it is. */
    @NonNull
    public static ArrayList<FlashcardAsset> randomizeFlashcards(@NonNull ArrayList<FlashcardAsset> flashcards) {
        ArrayList<FlashcardAsset> shuffled = new ArrayList<>(flashcards);
        Collections.shuffle(shuffled);
        return shuffled;
    }

    /** Lines for support e-mails: app name and version, device and Android version. */
    @NonNull
    public static String getAppAndDeviceInfo(@NonNull Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.e(e);
        }
        return "\n\n" + App.getInstance(context).getProductName() + " " + version
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    /** The store page of this app. */
    @NonNull
    public static Intent getRateIntent(@NonNull Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    public static void openUrlInCustomTabs(@NonNull Context context, @Nullable String url) {
        Debug.v("url: %s", url);
        if (!TextUtils.isEmpty(url)) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Debug.e(e);
            }
        }
    }

    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Hides the soft keyboard from the view, or from the activity's focused view when the view is
     * null.
     */
    public static void hideKeyboard(@NonNull Context context, @Nullable View view) {
        if (view == null && context instanceof Activity) {
            view = ((Activity) context).getCurrentFocus();
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
