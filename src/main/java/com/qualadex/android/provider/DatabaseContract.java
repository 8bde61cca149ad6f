package com.qualadex.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * The uris of {@link DatabaseProvider}. Every table answers at content://AUTHORITY/table (and
 * /table/id); the classes below name the joined views the loaders count and list. Joined views
 * always join the categories table under its own name, so selections such as
 * "categories.id IN(1,2)" work on each of them.
 */
public class DatabaseContract {

    public static final String AUTHORITY = "com.qualadex.android.content";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    @NonNull
    public static Uri buildTableUri(@NonNull String table) {
        return BASE_CONTENT_URI.buildUpon().appendPath(table).build();
    }

    /**
     * The id of the status row with this name in a statuses table, or 0 when there is none.
     */
    public static int loadStatusId(@NonNull Context context, @NonNull Uri statusesUri, @NonNull String name) {
        int id = 0;
        Cursor cursor = context.getContentResolver().query(statusesUri, new String[]{"id"}, "name = ?", new String[]{name}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

    public static class Apps {
        public static final Uri CONTENT_URI = buildTableUri("apps");
    }

    /** Named product variables: columns name, value. */
    public static class ProductVars {
        public static final Uri CONTENT_URI = buildTableUri("product_vars");
    }

    public static class CategoryStatuses {
        public static final Uri CONTENT_URI = buildTableUri("category_statuses");
    }

    public static class FlashcardStatuses {
        public static final Uri CONTENT_URI = buildTableUri("flashcard_statuses");
    }

    /**
     * Categories with the user's state of each in the columns category_state_status_id,
     * category_state_longest_streak and category_state_number (NULL without a state), and the
     * category type's name as category_type_name.
     */
    public static class Categories {
        public static final Uri CONTENT_URI_WITH_STATES = buildTableUri("categories_with_states");
    }

    /**
     * One row per asset in a category: product_associations joined with categories and the
     * asset's table, with category_id and category_type_id. The flashcards view adds the user's
     * flashcard state columns (NULL when unanswered), the topics view the topic's status.
     */
    public static class ProductAssociations {
        public static final Uri CONTENT_URI = buildTableUri("product_associations");
        public static final Uri CONTENT_URI_TYPE_FLASHCARDS = CONTENT_URI.buildUpon().appendPath("flashcard").build();
        public static final Uri CONTENT_URI_TYPE_ATTACHMENTS = CONTENT_URI.buildUpon().appendPath("attachment").build();
        public static final Uri CONTENT_URI_TYPE_TOPICS = CONTENT_URI.buildUpon().appendPath("topic").build();
    }

    /** Mnemonics joined with their categories. */
    public static class CategoriesMnemonics {
        public static final Uri CONTENT_URI = buildTableUri("categories_mnemonics");
    }

    /** Web pages joined with their categories. */
    public static class CategoriesWebPages {
        public static final Uri CONTENT_URI = buildTableUri("categories_web_pages");
    }

    /**
     * Full-text search over mnemonic titles and text, joined with mnemonics and categories.
     */
    public static class MnemonicsFts {
        public static final String PATH = "mnemonics_fts";

        /**
         * @param pattern an FTS match expression (e.g. "hear*"); "%" or empty matches all.
         * @param categoryTypeId limits the rows to categories of this type; "0" does not.
         */
        @NonNull
        public static Uri buildMnemonicFtsWithCategoriesUri(@NonNull String pattern, @NonNull String categoryTypeId) {
            return buildTableUri(PATH).buildUpon().appendPath("categories").appendPath(categoryTypeId)
                    .appendQueryParameter("pattern", pattern).build();
        }
    }
}
