/*
 * Serves the app's SQLite database as a content provider. query sends a uri's path to one of the
 * joined views in VIEWS, to the mnemonic full-text search, or to a plain table (optionally
 * narrowed to one id), and merges any built-in filter with the caller's selection. Writes reach
 * only plain tables, whose names and columns are checked against the live schema through a
 * per-table column cache: unknown tables throw and unknown columns are dropped. Inserts replace
 * any row with the same primary or unique key, and each write notifies observers of its uri. The
 * nested helper builds the schema and seeds it from the bundled JSON when the database is first
 * opened.
 */
package com.qualadex.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The app's content and user data in SQLite (see {@link DatabaseContract}). A new database is
 * filled from assets/content.json, which has the shape of a content sync reply. Projections and
 * selections are taken as given, so loaders may pass e.g. "count(*) AS count".
 */
public class DatabaseProvider extends ContentProvider {

    static final String DATABASE_NAME = "content.db";
    static final String SEED_FILE = "content.json";
    private static final int DATABASE_VERSION = 1;

    /**
     * Rows are written with REPLACE, and in SQLite a REPLACE deletes the old row without firing
     * delete triggers unless recursive triggers are on. For that reason the before-insert trigger
     * on mnemonics first clears any full-text row with the same docid, so a replaced mnemonic does
     * not leave two search rows behind.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE apps (id INTEGER PRIMARY KEY, product_name TEXT, product_email TEXT, purchase_order_type_name TEXT, facebook_link TEXT, twitter_link TEXT)",
            "CREATE TABLE product_vars (id INTEGER PRIMARY KEY, name TEXT UNIQUE, value TEXT)",
            "CREATE TABLE navigation_groups (id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE navigation_items (id INTEGER PRIMARY KEY, navigation_group_id INTEGER, position INTEGER, name TEXT, navigation_destination TEXT, resource_id INTEGER DEFAULT 0, navigation_icon_id TEXT, extra_int INTEGER DEFAULT 0, extra_ints TEXT, extra_string TEXT)",
            "CREATE TABLE category_types (id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE categories (id INTEGER PRIMARY KEY, category_type_id INTEGER, parent_id INTEGER DEFAULT 0, position INTEGER, name TEXT, small_image_url TEXT)",
            "CREATE TABLE category_statuses (id INTEGER PRIMARY KEY, name TEXT)",
            // The device holds the active user's states only: one row per category or flashcard.
            "CREATE TABLE category_states (id INTEGER PRIMARY KEY, category_id INTEGER UNIQUE, user_id INTEGER, category_status_id INTEGER, longest_streak INTEGER DEFAULT 0, number INTEGER DEFAULT 0, updated_at INTEGER)",
            // Puts a flashcard, topic or attachment (associable_type) in a category.
            "CREATE TABLE product_associations (id INTEGER PRIMARY KEY, category_id INTEGER, associable_type TEXT, associable_id INTEGER, position INTEGER)",
            "CREATE TABLE topics (id INTEGER PRIMARY KEY, parent_id INTEGER DEFAULT 0, position INTEGER, title TEXT, topic_type TEXT, content TEXT)",
            "CREATE TABLE topic_states (id INTEGER PRIMARY KEY, topic_id INTEGER UNIQUE, status TEXT, updated_at INTEGER)",
            // Links an asset (asset_type, asset_id) to another shown with it; association_type is primary or content.
            "CREATE TABLE asset_associations (id INTEGER PRIMARY KEY, asset_type TEXT, asset_id INTEGER, associable_type TEXT, associable_id INTEGER, association_type TEXT, title TEXT, position INTEGER)",
            "CREATE TABLE flashcards (id INTEGER PRIMARY KEY, question TEXT, answer TEXT, rationale TEXT)",
            "CREATE TABLE flashcard_statuses (id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE flashcard_states (id INTEGER PRIMARY KEY, flashcard_id INTEGER UNIQUE, user_id INTEGER, flashcard_status_id INTEGER, correct INTEGER, bookmarked INTEGER DEFAULT 0, time_in_seconds INTEGER DEFAULT 0, image_url TEXT, local_image_url TEXT, updated_at INTEGER)",
            "CREATE TABLE user_quizzes (id INTEGER PRIMARY KEY, user_id INTEGER, name TEXT, category_id INTEGER, flashcard_ids TEXT, created_at INTEGER)",
            "CREATE TABLE mnemonics (id INTEGER PRIMARY KEY, category_id INTEGER, number INTEGER, title TEXT, text TEXT, raw_content TEXT, images TEXT)",
            "CREATE VIRTUAL TABLE mnemonics_fts USING fts4 (title, text)",
            "CREATE TRIGGER mnemonics_fts_before_insert BEFORE INSERT ON mnemonics BEGIN DELETE FROM mnemonics_fts WHERE docid = new.id; END",
            "CREATE TRIGGER mnemonics_fts_insert AFTER INSERT ON mnemonics BEGIN INSERT INTO mnemonics_fts (docid, title, text) VALUES (new.id, new.title, new.text); END",
            "CREATE TRIGGER mnemonics_fts_update AFTER UPDATE ON mnemonics BEGIN UPDATE mnemonics_fts SET title = new.title, text = new.text WHERE docid = new.id; END",
            "CREATE TRIGGER mnemonics_fts_delete AFTER DELETE ON mnemonics BEGIN DELETE FROM mnemonics_fts WHERE docid = old.id; END",
            "CREATE TABLE mnemonic_subtopics (id INTEGER PRIMARY KEY, mnemonic_id INTEGER, position INTEGER, title TEXT, raw_content TEXT)",
            "CREATE TABLE monographs (id INTEGER PRIMARY KEY, category_id INTEGER, generic_name TEXT, trade_names TEXT, lrc_rating TEXT, description TEXT, publisher_id TEXT, publisher_last_updated_at INTEGER, updated_at INTEGER, data_attributes TEXT)",
            "CREATE TABLE monograph_drug_names (id INTEGER PRIMARY KEY, monograph_id INTEGER, name TEXT)",
            "CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, user_id INTEGER, bookmarkable_type TEXT, bookmarkable_id INTEGER, note TEXT, updated_at INTEGER, UNIQUE (bookmarkable_type, bookmarkable_id))",
            "CREATE TABLE web_pages (id INTEGER PRIMARY KEY, category_id INTEGER, position INTEGER, title TEXT, content TEXT)",
            "CREATE TABLE attachments (id INTEGER PRIMARY KEY, name TEXT, url TEXT, small_image_url TEXT, content_content_type TEXT, content_meta TEXT)",
            "CREATE TABLE exam_strategies (id INTEGER PRIMARY KEY, position INTEGER, title TEXT, raw_content TEXT)",
            "CREATE TABLE study_strategies (id INTEGER PRIMARY KEY, position INTEGER, title TEXT, raw_content TEXT)",
            "CREATE TABLE certifications (id INTEGER PRIMARY KEY, position INTEGER, display_name TEXT, description_html TEXT, minimum_credits_required INTEGER, days_in_period INTEGER)",
            "CREATE TABLE user_certifications (id INTEGER PRIMARY KEY, user_id INTEGER, certification_id INTEGER, user_certification_state INTEGER, number_of_earned_credits INTEGER DEFAULT 0, next_questions_delivery_date INTEGER DEFAULT 0, available_questions TEXT)",
            "CREATE TABLE users (id INTEGER PRIMARY KEY, email TEXT, first_name TEXT, last_name TEXT, is_tester INTEGER DEFAULT 0, is_previewer INTEGER DEFAULT 0, ab_test_opt_out INTEGER DEFAULT 0, facebook_authentication_token TEXT, expected_graduation_date INTEGER DEFAULT 0, estimated_test_date INTEGER DEFAULT 0, updated_at INTEGER)",
            // The *_ids columns are JSON arrays of the ids the order unlocks.
            "CREATE TABLE purchase_orders (id INTEGER PRIMARY KEY, level INTEGER, name TEXT, google_product_id TEXT, purchase_order_type_name TEXT, is_free INTEGER DEFAULT 0, description_html TEXT, upgrade_image_url TEXT, hide_intro_pricing INTEGER DEFAULT 0, navigation_item_ids TEXT, category_ids TEXT, topic_ids TEXT, monograph_ids TEXT, attachment_ids TEXT)",
            "CREATE TABLE purchase_receipts (id INTEGER PRIMARY KEY, purchase_order_id INTEGER, user_id INTEGER, platform_receipt TEXT, payment_method TEXT, is_trial_mode INTEGER DEFAULT 0, order_id TEXT, expires_at INTEGER DEFAULT 0)",
            "CREATE TABLE cross_sells (id INTEGER PRIMARY KEY, position INTEGER, app_name TEXT, app_promotional_image_url TEXT, app_icon_url TEXT, cta_link TEXT)",
    };

    /**
     * Ends with "=", so each user appends the foreign-key column to match, e.g. "mnemonics" +
     * CATEGORIES_JOIN + "mnemonics.category_id".
     */
    private static final String CATEGORIES_JOIN = " JOIN categories ON categories.id = ";

    /** The joined views: path -> {tables, default projection}. */
    private static final Map<String, String[]> VIEWS = new HashMap<>();

    static {
        // Inner joins: an association whose category or asset row is missing yields no row. The
        // associable_type test sits in each asset's ON clause so that only associations of that
        // kind match.
        String associations = "product_associations" + CATEGORIES_JOIN + "product_associations.category_id JOIN ";
        // Aliases the association's category columns so they keep plain names next to the asset
        // table's own columns.
        String associationColumns = ", product_associations.category_id AS category_id, categories.category_type_id AS category_type_id";
        // The LEFT JOIN keeps flashcards that have no state row, with every state column NULL.
        // flashcard_id repeats flashcards.id under a plain name.
        VIEWS.put("product_associations/flashcard", new String[]{
                associations + "flashcards ON flashcards.id = product_associations.associable_id AND product_associations.associable_type = 'flashcard'"
                        + " LEFT JOIN flashcard_states ON flashcard_states.flashcard_id = flashcards.id",
                "flashcards.*" + associationColumns + ", flashcards.id AS flashcard_id, flashcard_states.flashcard_status_id AS flashcard_status_id,"
                        + " flashcard_states.correct AS correct, flashcard_states.bookmarked AS bookmarked, flashcard_states.time_in_seconds AS time_in_seconds,"
                        + " flashcard_states.image_url AS image_url, flashcard_states.local_image_url AS local_image_url"});
        VIEWS.put("product_associations/attachment", new String[]{
                associations + "attachments ON attachments.id = product_associations.associable_id AND product_associations.associable_type = 'attachment'",
                "attachments.*" + associationColumns});
        VIEWS.put("product_associations/topic", new String[]{
                associations + "topics ON topics.id = product_associations.associable_id AND product_associations.associable_type = 'topic'"
                        + " LEFT JOIN topic_states ON topic_states.topic_id = topics.id",
                "topics.*" + associationColumns + ", topic_states.status AS status"});
        VIEWS.put("categories_mnemonics", new String[]{
                "mnemonics" + CATEGORIES_JOIN + "mnemonics.category_id", "mnemonics.*, categories.category_type_id AS category_type_id"});
        VIEWS.put("categories_web_pages", new String[]{
                "web_pages" + CATEGORIES_JOIN + "web_pages.category_id", "web_pages.*, categories.category_type_id AS category_type_id"});
        // Both joins are LEFT, so categories without a state or type still appear, with NULL in
        // those columns.
        VIEWS.put("categories_with_states", new String[]{
                "categories LEFT JOIN category_states ON category_states.category_id = categories.id"
                        + " LEFT JOIN category_types ON category_types.id = categories.category_type_id",
                "categories.*, category_states.category_status_id AS category_state_status_id,"
                        + " category_states.longest_streak AS category_state_longest_streak, category_states.number AS category_state_number,"
                        + " category_types.name AS category_type_name"});
    }

    /**
     * Set in onCreate, which the platform runs before any query or write reaches this provider.
     */
    private Helper mHelper;
    /**
     * Column names per table name, filled lazily by columns() and read only through it, so the
     * synchronized method guards every access.
     */
    private final Map<String, HashSet<String>> mTableColumns = new HashMap<>();

    /**
     * Building the helper opens nothing; the database is created or opened on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        Debug.v();
        mHelper = new Helper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Debug.v("uri: %s, selection: %s", uri, selection);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Query parameters are not path segments, so e.g. a flashcard view uri gives the key
        // "product_associations/flashcard" exactly.
        String path = TextUtils.join("/", uri.getPathSegments());
        String where = null;
        String[] whereArgs = null;
        // Views are tested first because their two-segment paths would otherwise fall into the
        // table branch, read as table product_associations with id "flashcard".
        if (VIEWS.containsKey(path)) {
            builder.setTables(VIEWS.get(path)[0]);
            if (projection == null) {
                // The default projection is one string holding many comma-separated columns; the
                // query builder joins projection entries with commas, so it works as a single
                // entry. A caller's own projection replaces it entirely.
                projection = new String[]{VIEWS.get(path)[1]};
            }
        } else if (path.startsWith(DatabaseContract.MnemonicsFts.PATH + "/categories/")) {
            // The FTS rowid (docid) equals mnemonics.id, as the triggers keep it.
            builder.setTables("mnemonics_fts JOIN mnemonics ON mnemonics.id = mnemonics_fts.docid" + CATEGORIES_JOIN + "mnemonics.category_id");
            String categoryTypeId = uri.getLastPathSegment();
            String pattern = uri.getQueryParameter("pattern");
            where = "(? = '0' OR categories.category_type_id = ?)";
            // The type id is bound twice. With "0" the first test is '0' = '0', so every category
            // type passes; with e.g. "3" only categories whose category_type_id is 3 remain.
            whereArgs = new String[]{categoryTypeId, categoryTypeId};
            // An empty pattern or "%" adds no MATCH, so every mnemonic of the chosen types is
            // listed.
            if (!TextUtils.isEmpty(pattern) && !"%".equals(pattern)) {
                where += " AND mnemonics_fts MATCH ?";
                // The pattern is bound last to match the order of the placeholders.
                whereArgs = new String[]{categoryTypeId, categoryTypeId, pattern};
            }
        } else {
            List<String> segments = uri.getPathSegments();
            builder.setTables(table(uri));
            if (segments.size() == 2) {
                where = "id = ?";
                whereArgs = new String[]{segments.get(1)};
            }
        }
        if (where != null) {
            // The caller's selection is wrapped in parentheses so its own ORs cannot widen the
            // built-in filter. The built-in arguments come first because placeholders bind by
            // position: "id = ?" with {"42"} plus "bookmarked = ?" with {"1"} becomes "id = ? AND
            // (bookmarked = ?)" with {"42", "1"}.
            selection = TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
            selectionArgs = concat(whereArgs, selectionArgs);
        }
        Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // A cursor on this uri is told to reload when a write here calls notifyChange on a
        // matching uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Always a directory type, built from the first segment, e.g.
        // "vnd.android.cursor.dir/vnd." + AUTHORITY + ".flashcards"; an empty path makes get(0)
        // throw.
        return "vnd.android.cursor.dir/vnd." + DatabaseContract.AUTHORITY + "." + uri.getPathSegments().get(0);
    }

    /**
     * Inserts or replaces the row with the same id (or unique key). Values for columns the table
     * does not have are left out, so whole synced rows can be passed.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        Debug.v("uri: %s", uri);
        // table(uri) throws IllegalArgumentException for a view or an unknown name before anything
        // is written.
        long id = insert(mHelper.getWritableDatabase(), table(uri), values);
        // Observers are notified even when nothing was inserted.
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned uri is the table's /table/id form, which query narrows to that row.
        return id < 0 ? null : DatabaseContract.buildTableUri(table(uri)).buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] valuesArray) {
        Debug.v("uri: %s, rows: %d", uri, valuesArray.length);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // One transaction for all rows, so a bulk insert is applied entirely or not at all.
        db.beginTransaction();
        try {
            for (ContentValues values : valuesArray) {
                // table(uri) is checked per row but answered from the column cache after the
                // first. If it throws, the transaction ends without success and every row of this
                // call is rolled back; the sync code catches this and skips that table.
                insert(db, table(uri), values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Counts the values given, including rows dropped because none of their keys matched a
        // column.
        return valuesArray.length;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        Debug.v("uri: %s", uri);
        // The uri's id segment is not used here; only selection chooses the rows. Unknown keys are
        // dropped first, as in insert.
        int count = mHelper.getWritableDatabase().update(table(uri), known(mHelper.getWritableDatabase(), table(uri), values), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        Debug.v("uri: %s", uri);
        // As in update, only selection chooses rows, and a null selection deletes every row of the
        // table.
        int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Only a table's own uri reads and writes it; the name is checked against the schema so no
     * other text reaches the SQL.
     */
    private String table(Uri uri) {
        // Only the first segment counts, so /table/id writes to the same table as /table.
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        // A name that is not a table has no columns, so views, "" and made-up names all end up
        // here.
        if (columns(mHelper.getReadableDatabase(), table).isEmpty()) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return table;
    }

    /** Returns -1 without inserting when no value is for a column of the table. */
    private long insert(SQLiteDatabase db, String table, ContentValues values) {
        ContentValues known = known(db, table, values);
        // CONFLICT_REPLACE deletes any row that clashes on the primary key or a UNIQUE column
        // (e.g. flashcard_states.flashcard_id) and inserts the new one, so columns missing from
        // the values get their defaults rather than the old row's values.
        return known.size() == 0 ? -1 : db.insertWithOnConflict(table, null, known, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Copies only the keys that are columns of the table, keeping each value's type; null values
     * give an empty result.
     */
    private ContentValues known(SQLiteDatabase db, String table, ContentValues values) {
        ContentValues known = new ContentValues();
        if (values != null) {
            HashSet<String> columns = columns(db, table);
            for (String key : values.keySet()) {
                if (columns.contains(key)) {
                    known.putObject(key, values.get(key));
                }
            }
        }
        return known;
    }

    /**
     * Synchronized because a provider's methods can run on several binder threads at once and
     * HashMap is not safe for concurrent use.
     */
    private synchronized HashSet<String> columns(SQLiteDatabase db, String table) {
        HashSet<String> columns = mTableColumns.get(table);
        if (columns == null) {
            columns = new HashSet<>();
            Cursor cursor = db.rawQuery("SELECT name FROM pragma_table_info(?)", new String[]{table});
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(0));
            }
            cursor.close();
            // Empty sets are cached too, so a repeated unknown name is not queried again.
            mTableColumns.put(table, columns);
        }
        return columns;
    }

    private static String[] concat(String[] first, String[] second) {
        // first always holds the built-in arguments when called from query; with no caller
        // arguments it is returned as is.
        if (second == null) {
            return first;
        }
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /**
     * Its onCreate runs only when no database file exists yet; after that, opening just reuses the
     * file.
     */
    private class Helper extends SQLiteOpenHelper {

        private final Context mContext;

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * Creates the schema and loads the shipped content in one transaction.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Debug.v();
            // Tables, the FTS table and its triggers are created before any seed row, so seeded
            // mnemonics are indexed as they are inserted.
            for (String statement : SCHEMA) {
                db.execSQL(statement);
            }
            try (InputStream stream = mContext.getAssets().open(SEED_FILE)) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // file as one string.
                String json = new Scanner(stream, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                for (Map.Entry<String, List<ContentValues>> table : AssetFactory.createContentValuesFromResponse(json).entrySet()) {
                    for (ContentValues values : table.getValue()) {
                        // Uses the db passed in rather than mHelper, because asking the helper for
                        // a database while it is still being created fails. Seed tables missing
                        // from the schema have no known columns, so their rows are skipped.
                        insert(db, table.getKey(), values);
                    }
                }
            } catch (IOException e) {
                // When the seed cannot be read, the error is logged and the database keeps its
                // empty tables.
                Debug.e(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
