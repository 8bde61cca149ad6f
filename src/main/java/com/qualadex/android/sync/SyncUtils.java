package com.qualadex.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;

import java.util.List;
import java.util.Map;

/**
 * The sync account and the two syncs with the product's API: the content (the tables of
 * assets/content.json, in the same JSON shape) and the user's states (the user row, answers,
 * bookmarks, quizzes, certifications, receipts). Each reply holds the rows changed since the
 * last successful sync of its kind, whose time (in seconds) is kept per user and API path.
 */
public class SyncUtils {

    public static final String ACCOUNT_TYPE = "com.qualadex.android.account";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_CONTENT = "content";

    private static final String API_ROOT = "https://api.example/api/v3/";
    private static final String CONTENT_PATH = "content";
    /** The user-state tables; those with an updated_at column are also uploaded. */
    private static final String[] STATE_PATHS = {"users", "flashcard_states", "category_states", "topic_states", "bookmarks",
            "user_quizzes", "user_certifications", "purchase_receipts"};
    private static final String[] UPLOADED_STATE_PATHS = {"users", "flashcard_states", "category_states", "topic_states", "bookmarks"};
    private static final long SYNC_PERIOD_SECONDS = 24 * 60 * 60;

    private static Context sContext;
    private static Account sAccount;

    /**
     * Adds the app's sync account (once) and lets it sync the content provider.
     */
    public static void setupSyncAccount(@NonNull Context context) {
        Debug.v();
        sContext = context.getApplicationContext();
        sAccount = new Account(context.getPackageName(), ACCOUNT_TYPE);
        if (AccountManager.get(context).addAccountExplicitly(sAccount, null, null)) {
            ContentResolver.setIsSyncable(sAccount, DatabaseContract.AUTHORITY, 1);
        }
    }

    /**
     * Syncs the content now, on the calling thread, for the active user; scheduled syncs run in
     * {@link SyncAdapter}. Needs {@link #setupSyncAccount} first.
     */
    public static void syncContent() {
        Debug.v();
        if (sContext != null) {
            syncContent(sContext, AssetHelper.loadUser(sContext, UserHelper.getActiveUser(sContext)));
        }
    }

    static boolean syncContent(@NonNull Context context, @Nullable UserAsset userAsset) {
        Debug.v();
        long since = lastUpdateAt(context, "", CONTENT_PATH);
        long now = System.currentTimeMillis() / 1000;
        Response response = get(context, userAsset, CONTENT_PATH, since);
        if (!response.successful) {
            return false;
        }
        insertTables(context, response.content);
        setLastUpdateAt(context, "", CONTENT_PATH, now);
        return true;
    }

    /**
     * Downloads the user's states changed since the last download of each.
     */
    public static boolean downloadStates(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v("user: %s", userAsset);
        boolean successful = true;
        for (String path : STATE_PATHS) {
            long now = System.currentTimeMillis() / 1000;
            Response response = get(context, userAsset, path, getLastUpdateAtForUserStates(context, userAsset, path));
            if (response.successful) {
                insertTables(context, response.content);
                setLastUpdateAt(context, String.valueOf(userAsset.getId()), path, now);
            }
            successful &= response.successful;
        }
        return successful;
    }

    /**
     * Uploads the user's rows changed since the last download of their table.
     */
    static boolean uploadStates(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v("user: %s", userAsset);
        boolean successful = true;
        for (String path : UPLOADED_STATE_PATHS) {
            JsonArray rows = new JsonArray();
            Cursor cursor = context.getContentResolver().query(DatabaseContract.buildTableUri(path), null, "updated_at >= ?",
                    new String[]{String.valueOf(getLastUpdateAtForUserStates(context, userAsset, path))}, "id");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    JsonObject row = new JsonObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        if (!cursor.isNull(i)) {
                            row.add(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER
                                    ? new JsonPrimitive(cursor.getLong(i)) : new JsonPrimitive(cursor.getString(i)));
                        }
                    }
                    rows.add(row);
                }
                cursor.close();
            }
            if (rows.size() > 0) {
                JsonObject body = new JsonObject();
                body.add(path, rows);
                successful &= new NetworkClient.Builder(context).setMethod(NetworkClient.Method.POST).setUserAsset(userAsset)
                        .setUrl(API_ROOT + path).setBody(body.toString()).buildAndRunSynchronously().successful;
            }
        }
        return successful;
    }

    /**
     * Schedules the user's periodic sync: states always, the content too for testers and
     * previewers (who also sync it at every start).
     */
    public static void updateSyncLogic(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v("user: %s", userAsset);
        if (sAccount == null) {
            setupSyncAccount(context);
        }
        Bundle extras = new Bundle();
        extras.putString(EXTRA_USER_ID, String.valueOf(userAsset.getId()));
        extras.putBoolean(EXTRA_CONTENT, userAsset.isTester() || userAsset.isPreviewer());
        ContentResolver.setSyncAutomatically(sAccount, DatabaseContract.AUTHORITY, true);
        ContentResolver.addPeriodicSync(sAccount, DatabaseContract.AUTHORITY, extras, SYNC_PERIOD_SECONDS);
    }

    /**
     * When the user's states of this API path were last downloaded, in seconds (0: never).
     */
    public static long getLastUpdateAtForUserStates(@NonNull Context context, @NonNull UserAsset userAsset, @NonNull String apiPath) {
        return lastUpdateAt(context, String.valueOf(userAsset.getId()), apiPath);
    }

    private static Response get(Context context, UserAsset userAsset, String path, long since) {
        return new NetworkClient.Builder(context).setMethod(NetworkClient.Method.GET).setUserAsset(userAsset)
                .setUrl(API_ROOT + path + "?updated_since=" + since).buildAndRunSynchronously();
    }

    /** Inserts (or replaces) each table's rows; tables this database does not have are skipped. */
    private static void insertTables(Context context, String json) {
        for (Map.Entry<String, List<ContentValues>> table : AssetFactory.createContentValuesFromResponse(json).entrySet()) {
            try {
                context.getContentResolver().bulkInsert(DatabaseContract.buildTableUri(table.getKey()),
                        table.getValue().toArray(new ContentValues[0]));
            } catch (IllegalArgumentException e) {
                Debug.v("Skipped table %s", table.getKey());
            }
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("sync", Context.MODE_PRIVATE);
    }

    private static long lastUpdateAt(Context context, String userId, String path) {
        return preferences(context).getLong(userId + "/" + path, 0);
    }

    private static void setLastUpdateAt(Context context, String userId, String path, long seconds) {
        preferences(context).edit().putLong(userId + "/" + path, seconds).apply();
    }
}
