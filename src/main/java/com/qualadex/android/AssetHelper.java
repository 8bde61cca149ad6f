/*
 * Static helpers that map content provider rows to model objects, with saveUser as the one method
 * here that writes. Each public method builds a SQL selection with ? placeholders and string
 * arguments, then hands it to the private load, loadFirst or loadWithOrder. Those query the
 * ContentResolver, turn each cursor row into an asset through AssetFactory and close the cursor.
 * Many list methods then set each item's purchased flag from a set of ids that the caller passes
 * in or that PurchaseOrderHelper supplies. The class holds no mutable state, so calls can come in
 * any order, and each call queries afresh.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.Asset;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.CertificationAsset;
import com.qualadex.android.model.CrossSellAsset;
import com.qualadex.android.model.ExamStrategyAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.MnemonicSubtopicAsset;
import com.qualadex.android.model.MonographAsset;
import com.qualadex.android.model.MonographDrugNameInfo;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.StudyStrategyAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserCertificationAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.model.WebPageAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Reads (and for user data writes) the assets of the content provider. Lists come in the
 * content's position order unless a method says otherwise; a single load returns null when the
 * row does not exist.
 */
public class AssetHelper {

    /**
     * Table name shared by the topic queries that read the plain topics table rather than the
     * product association join.
     */
    private static final String TOPICS = "topics";

    // Product variables ------------------------------------------------------------------------

    /**
     * The value of the named product variable, or the default when the content has none.
     */
    @Nullable
    public static String loadProductVar(@NonNull Context context, @NonNull String name, @Nullable String defaultValue) {
        Debug.v("name: %s", name);
        String value = defaultValue;
        // Projects only the value column, so column 0 of the cursor is that value; the name is
        // bound as an argument rather than pasted into the SQL.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.ProductVars.CONTENT_URI, new String[]{"value"}, "name = ?", new String[]{name}, null);
        if (cursor != null) {
            // Only the first matching row counts. A missing row and a SQL NULL value both leave
            // the default in place, so a caller cannot tell the two apart.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * Trims and parses with Boolean.parseBoolean, so " TRUE " gives true, but any other text, such
     * as "yes" or "1", gives false rather than the default; the default applies only when the
     * variable is missing or NULL.
     */
    public static boolean loadProductVar(@NonNull Context context, @NonNull String name, boolean defaultValue) {
        // Asks the text overload with a null default, so a null here means no usable row.
        String value = loadProductVar(context, name, (String) null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Trims before parsing, so " 42 " gives 42; text that is not a whole number, such as "4.5" or
     * "", throws NumberFormatException and falls back to the default, as a missing row does.
     */
    public static int loadProductVar(@NonNull Context context, @NonNull String name, int defaultValue) {
        String value = loadProductVar(context, name, (String) null);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Same pattern as the int overload: " 1.5 " gives 1.5f, while text that cannot be parsed, such
     * as "abc", gives the default.
     */
    public static float loadProductVar(@NonNull Context context, @NonNull String name, float defaultValue) {
        String value = loadProductVar(context, name, (String) null);
        try {
            return value == null ? defaultValue : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // Users ------------------------------------------------------------------------------------

    @Nullable
    public static UserAsset loadUser(@NonNull Context context, @Nullable String userId) {
        Debug.v("userId: %s", userId);
        // A null or empty id returns null without touching the provider.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // loadFirst keeps the first of possibly several rows; with no sort order, the provider's
        // row order decides which one.
        return loadFirst(context.getContentResolver(), UserAsset.class, table("users"), "id = ?", new String[]{userId}, null);
    }

    /**
     * Upserts the user row: it tries an update keyed on the asset id and inserts only when no row
     * matched.
     */
    public static void saveUser(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v("user: %s", userAsset);
        // Only the columns AssetFactory maps are written. The timestamp added next is in whole
        // seconds: 5,999 ms becomes 5 s.
        ContentValues values = AssetFactory.createContentValues(userAsset);
        // Changed now, so the next state upload sends it.
        values.put("updated_at", System.currentTimeMillis() / 1000);
        // Columns the asset does not hold (the last name) stay.
        if (context.getContentResolver().update(table("users"), values, "id = ?", new String[]{String.valueOf(userAsset.getId())}) == 0) {
            // The insert runs only when the update reports zero changed rows, so saving the same
            // user twice updates the row the second time instead of adding another.
            context.getContentResolver().insert(table("users"), values);
        }
    }

    // Navigation -------------------------------------------------------------------------------

    @Nullable
    public static NavigationGroupAsset loadNavigationGroupByName(@NonNull ContentResolver contentResolver, @NonNull String name) {
        Debug.v("name: %s", name);
        // With several groups of the same name, the first row in provider order is returned.
        return loadFirst(contentResolver, NavigationGroupAsset.class, table("navigation_groups"), "name = ?", new String[]{name}, null);
    }

    /**
     * The items with any of the destinations, or every item when none is given.
     */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItems(@NonNull ContentResolver contentResolver, @Nullable String... destinations) {
        Debug.v("destinations: %s", Arrays.toString(destinations));
        // A null selection leaves the query unfiltered.
        String selection = null;
        // A null or an empty array both mean every item. For three destinations the selection
        // becomes "navigation_destination IN(?,?,?)", with the destinations as the bound
        // arguments.
        if (destinations != null && destinations.length > 0) {
            selection = "navigation_destination IN(" + placeholders(destinations.length) + ")";
        }
        // The arguments are null whenever the selection is, since there are then no placeholders
        // to bind them to. Rows come grouped by group id, then by position, then by id.
        return load(contentResolver, NavigationItemAsset.class, table("navigation_items"), selection,
                destinations != null && destinations.length > 0 ? destinations : null, "navigation_group_id, position, id");
    }

    /**
     * The items of a group in position order, without those whose ids are hidden.
     */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupId(@NonNull ContentResolver contentResolver, int groupId, @Nullable List<Integer> hiddenIds) {
        Debug.v("groupId: %d, hidden: %s", groupId, hiddenIds);
        // Loads the whole group first and filters in memory.
        ArrayList<NavigationItemAsset> items = load(contentResolver, NavigationItemAsset.class, table("navigation_items"),
                "navigation_group_id = ?", new String[]{String.valueOf(groupId)}, "position, id");
        if (hiddenIds != null) {
            // Walks backwards so that removing index i shifts only items already visited; a
            // forward loop would skip the item after each removal.
            for (int i = items.size() - 1; i >= 0; i--) {
                // The match uses Integer equality, so an id listed twice in hiddenIds does no
                // harm; a null list keeps every item.
                if (hiddenIds.contains(items.get(i).getId())) {
                    items.remove(i);
                }
            }
        }
        return items;
    }

    /**
     * As loadNavigationItemsByGroupId, with each item marked purchased when an owned purchase
     * order includes it. Items with one of the always-owned destinations (e.g. "progress", which
     * shows the user's own results) count as purchased whatever the orders say.
     */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupIdWithOwnership(@NonNull Context context, int groupId, @Nullable List<Integer> hiddenIds, @Nullable String... alwaysOwnedDestinations) {
        Debug.v("groupId: %d", groupId);
        // Hidden items are dropped before ownership is worked out, so they stay out even when
        // owned.
        ArrayList<NavigationItemAsset> items = loadNavigationItemsByGroupId(context.getContentResolver(), groupId, hiddenIds);
        // One set of owned item ids serves all items, so orders and receipts are read once per
        // call, not once per item.
        HashSet<Integer> owned = loadPurchaseOrderNavigationItemsOwned(context.getContentResolver());
        // A null varargs array means no always-owned destinations.
        List<String> alwaysOwned = alwaysOwnedDestinations == null ? Collections.<String>emptyList() : Arrays.asList(alwaysOwnedDestinations);
        for (NavigationItemAsset item : items) {
            // Example: item 12 with destination "progress" and alwaysOwned ["progress"] is
            // purchased even if no order lists 12; item 13, listed by an owned order, is purchased
            // whatever its destination.
            item.setPurchased(owned.contains(item.getId()) || alwaysOwned.contains(item.getNavigationDestination()));
        }
        return items;
    }

    /**
     * The ids of the navigation items listed by owned purchase orders of any type.
     */
    @NonNull
    public static HashSet<Integer> loadPurchaseOrderNavigationItemsOwned(@NonNull ContentResolver contentResolver) {
        Debug.v();
        // A set, so an item listed by several owned orders appears once.
        HashSet<Integer> ids = new HashSet<>();
        // Reads orders of every type, each with its latest receipt, and leaves the ownership test
        // to PurchaseOrderHelper.isOwned.
        for (PurchaseOrderAsset purchaseOrder : loadAllPurchaseOrders(contentResolver, null)) {
            if (PurchaseOrderHelper.isOwned(purchaseOrder)) {
                // addAll skips orders whose item id array is null.
                addAll(ids, purchaseOrder.getNavigationItemIds());
            }
        }
        return ids;
    }

    // Purchase orders --------------------------------------------------------------------------

    /**
     * Every purchase order of the type (all types for null) by level, each with its latest
     * receipt, if any.
     */
    @NonNull
    public static ArrayList<PurchaseOrderAsset> loadAllPurchaseOrders(@NonNull ContentResolver contentResolver, @Nullable String purchaseOrderTypeName) {
        Debug.v("type: %s", purchaseOrderTypeName);
        // A null type means no selection and null arguments, so every order is read. Sorting by
        // level, then id, is what later methods count on when they treat position in the list as
        // level order.
        ArrayList<PurchaseOrderAsset> purchaseOrders = load(contentResolver, PurchaseOrderAsset.class, table("purchase_orders"),
                purchaseOrderTypeName == null ? null : "purchase_order_type_name = ?",
                purchaseOrderTypeName == null ? null : new String[]{purchaseOrderTypeName}, "level, id");
        // One receipt query per order, so the cost grows with the number of orders.
        for (PurchaseOrderAsset purchaseOrder : purchaseOrders) {
            // Receipts are sorted by id descending and the first row is kept, so the receipt with
            // the highest id wins; an order without receipts gets null.
            purchaseOrder.setPurchaseReceipt(loadFirst(contentResolver, PurchaseReceiptAsset.class, table("purchase_receipts"),
                    "purchase_order_id = ?", new String[]{String.valueOf(purchaseOrder.getId())}, "id DESC"));
        }
        return purchaseOrders;
    }

    /**
     * The owned orders, by level. Free orders, orders in trial and orders whose receipt expired
     * are included only when asked for; with anyType the type name is not checked; with
     * highestOnly only the last of the list is kept. The user is not checked: the device holds
     * the active user's receipts only.
     */
    @NonNull
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset userAsset, @Nullable String purchaseOrderTypeName,
                                                                     boolean includeFree, boolean includeTrial, boolean includeExpired, boolean anyType, boolean highestOnly) {
        Debug.v("type: %s", purchaseOrderTypeName);
        ArrayList<PurchaseOrderAsset> owned = new ArrayList<>();
        // With anyType the type name is replaced by null, so every order is considered.
        for (PurchaseOrderAsset purchaseOrder : loadAllPurchaseOrders(contentResolver, anyType ? null : purchaseOrderTypeName)) {
            PurchaseReceiptAsset receipt = purchaseOrder.getPurchaseReceipt();
            boolean include;
            // A free order is decided by includeFree alone; its receipt, if any, is not looked at.
            if (purchaseOrder.isFree()) {
                include = includeFree;
            } else if (receipt == null) {
                include = false;
            } else {
                // Both tests must pass. A trial receipt that has expired needs includeTrial and
                // includeExpired both true; a non-trial, unexpired receipt passes with both false.
                include = (includeTrial || !receipt.isTrialMode()) && (includeExpired || !PurchaseOrderHelper.isExpired(receipt));
            }
            if (include) {
                owned.add(purchaseOrder);
            }
        }
        // The list keeps the level order of loadAllPurchaseOrders, so the last entry has the
        // highest level: owned levels 1, 2 and 3 shrink to level 3 alone.
        if (highestOnly && owned.size() > 1) {
            // subList is a view on the old list; copying it into a new ArrayList gives a list of
            // its own.
            owned = new ArrayList<>(owned.subList(owned.size() - 1, owned.size()));
        }
        return owned;
    }

    /**
     * The highest-level order of the type that the user does not own yet, or null.
     */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrderHighestAvailable(@NonNull ContentResolver contentResolver, @Nullable UserAsset userAsset, @Nullable String purchaseOrderTypeName) {
        Debug.v("type: %s", purchaseOrderTypeName);
        // Starts at null, so a type with no orders, or with every order owned, returns null.
        PurchaseOrderAsset highest = null;
        // Orders come by ascending level and each unowned one overwrites the last. For level 1
        // owned and levels 2 and 3 unowned, the result is level 3.
        for (PurchaseOrderAsset purchaseOrder : loadAllPurchaseOrders(contentResolver, purchaseOrderTypeName)) {
            if (!PurchaseOrderHelper.isOwned(purchaseOrder)) {
                highest = purchaseOrder;
            }
        }
        return highest;
    }

    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrder(@NonNull ContentResolver contentResolver, @Nullable String googleProductId) {
        Debug.v("productId: %s", googleProductId);
        // Scans the orders of every type, receipts included, rather than querying by product id. A
        // null product id matches nothing and returns null once the scan ends.
        for (PurchaseOrderAsset purchaseOrder : loadAllPurchaseOrders(contentResolver, null)) {
            if (googleProductId != null && googleProductId.equals(purchaseOrder.getGoogleProductId())) {
                return purchaseOrder;
            }
        }
        return null;
    }

    // Categories -------------------------------------------------------------------------------

    /**
     * One category; joinState adds the user's state (also as the category_state_* fields),
     * joinType the category type columns.
     */
    @Nullable
    public static CategoryAsset loadCategory(@NonNull ContentResolver contentResolver, int id, boolean joinType, boolean joinState) {
        Debug.v("id: %d", id);
        // Either join flag switches to the joined URI, which carries the category type columns;
        // with neither flag set, only the plain categories table is read.
        Uri uri = joinType || joinState ? DatabaseContract.Categories.CONTENT_URI_WITH_STATES : table("categories");
        // The id column is qualified with its table name, so the same selection serves both URIs.
        CategoryAsset category = loadFirst(contentResolver, CategoryAsset.class, uri, "categories.id = ?", new String[]{String.valueOf(id)}, null);
        // The state comes from a separate query on category_states; when no state row exists, null
        // is set.
        if (category != null && joinState) {
            category.setCategoryState(loadCategoryState(contentResolver, id));
        }
        return category;
    }

    /**
     * The categories of the types as CategoryInfo rows, with purchased (from the purchased ids,
     * when given) and hasSubCategories set.
     *
     * @param parentId null for any parent, "0" for the top level.
     * @param search   a part of the name, or null.
     * @param isMonograph monograph categories are listed A-Z for the index bar.
     */
    @NonNull
    public static ArrayList<Listable> loadCategories(@NonNull ContentResolver contentResolver, @NonNull HashSet<Integer> categoryTypeIds, @Nullable String parentId, @Nullable String search,
                                                     @Nullable HashSet<Integer> purchasedCategoryIds, boolean joinState, boolean isMonograph) {
        Debug.v("types: %s, parentId: %s, search: %s", categoryTypeIds, parentId, search);
        // args is filled in the same order as the ? marks appear: all type ids first, then the
        // parent id, then the search pattern.
        ArrayList<String> args = new ArrayList<>();
        // placeholders makes one ? per type id, e.g. "IN(?,?)" for two ids; the HashSet's
        // iteration order does not matter inside IN.
        StringBuilder selection = new StringBuilder("categories.category_type_id IN(" + placeholders(categoryTypeIds.size()) + ")");
        for (Integer categoryTypeId : categoryTypeIds) {
            args.add(String.valueOf(categoryTypeId));
        }
        // A null parentId adds no parent filter. The string is bound as given, so "0" selects rows
        // whose parent_id is 0.
        if (parentId != null) {
            selection.append(" AND categories.parent_id = ?");
            args.add(parentId);
        }
        // The search is wrapped in % for a substring match; a % or _ typed in the search also acts
        // as a LIKE wildcard.
        if (!TextUtils.isEmpty(search)) {
            selection.append(" AND categories.name LIKE ?");
            args.add("%" + search + "%");
        }
        // Monograph categories sort by name, ignoring case; all others sort by position, then id.
        ArrayList<CategoryAsset> categories = load(contentResolver, CategoryAsset.class, DatabaseContract.Categories.CONTENT_URI_WITH_STATES,
                selection.toString(), args.toArray(new String[0]), isMonograph ? "categories.name COLLATE NOCASE" : "categories.position, categories.id");
        // One query yields all parent ids and is reused for every row, instead of asking each
        // category whether it has children.
        HashSet<Integer> parentIds = loadParentCategoryIds(contentResolver);
        ArrayList<Listable> categoryInfos = new ArrayList<>();
        for (CategoryAsset category : categories) {
            // Each joined state costs one more query per category.
            if (joinState) {
                category.setCategoryState(loadCategoryState(contentResolver, category.getId()));
            }
            CategoryInfo categoryInfo = new CategoryInfo(category);
            // A category has subcategories when its id is some row's parent_id.
            categoryInfo.hasSubCategories = parentIds.contains(category.getId());
            // A null purchased set leaves every category unpurchased.
            categoryInfo.setPurchased(purchasedCategoryIds != null && purchasedCategoryIds.contains(category.getId()));
            categoryInfos.add(categoryInfo);
        }
        return categoryInfos;
    }

    /**
     * Every category below this one, depth first, with purchased set from the owned orders.
     */
    @NonNull
    public static ArrayList<Listable> loadCategorySubcategoriesRecursive(@NonNull ContentResolver contentResolver, @Nullable CategoryAsset categoryAsset) {
        ArrayList<Listable> subcategoryInfos = new ArrayList<>();
        // A null category gives an empty list, not null.
        if (categoryAsset == null) {
            return subcategoryInfos;
        }
        // The purchased category ids are read once for the whole tree.
        HashSet<Integer> purchased = PurchaseOrderHelper.getPurchaseData(contentResolver, null).purchasedCategoryIds;
        // The walk starts at the given category's id; the category itself is not added.
        addSubcategories(contentResolver, categoryAsset.getId(), purchased, subcategoryInfos);
        return subcategoryInfos;
    }

    /**
     * Appends the children of parentId in position order, each followed at once by its own
     * descendants (pre-order), and sets hasSubCategories without a separate query.
     */
    private static void addSubcategories(ContentResolver contentResolver, int parentId, HashSet<Integer> purchased, ArrayList<Listable> subcategoryInfos) {
        // Each visited category starts one query and one level of recursion, so the parent_id
        // links must form a tree.
        for (CategoryAsset category : load(contentResolver, CategoryAsset.class, DatabaseContract.Categories.CONTENT_URI_WITH_STATES,
                "categories.parent_id = ?", new String[]{String.valueOf(parentId)}, "categories.position, categories.id")) {
            CategoryInfo categoryInfo = new CategoryInfo(category);
            categoryInfo.setPurchased(purchased.contains(category.getId()));
            subcategoryInfos.add(categoryInfo);
            // The recursion appends this category's whole subtree right after its entry.
            addSubcategories(contentResolver, category.getId(), purchased, subcategoryInfos);
            // If anything was appended after this entry, the list no longer ends with it. For A
            // with children B and C, the list reads A, B, C, so A gets true; leaf B still ends the
            // list after its own recursion and gets false. The test compares references, not
            // equals.
            categoryInfo.hasSubCategories = subcategoryInfos.get(subcategoryInfos.size() - 1) != categoryInfo;
        }
    }

    /**
     * Collects every distinct parent_id in the categories table, top-level parent values included.
     */
    private static HashSet<Integer> loadParentCategoryIds(ContentResolver contentResolver) {
        HashSet<Integer> ids = new HashSet<>();
        // The projection asks for DISTINCT values; any duplicates that still come back collapse in
        // the set.
        Cursor cursor = contentResolver.query(table("categories"), new String[]{"DISTINCT parent_id"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return ids;
    }

    /**
     * The categories with the ids in the map, ordered by the map's values (e.g. search ranks),
     * limited to the category types when given.
     */
    @NonNull
    public static ArrayList<CategoryInfo> loadCategoriesWithOrder(@NonNull Context context, @NonNull SparseIntArray idOrder, @Nullable HashSet<Integer> categoryTypeIds, @Nullable HashSet<Integer> purchasedCategoryIds) {
        Debug.v("ids: %d", idOrder.size());
        ArrayList<CategoryInfo> categoryInfos = new ArrayList<>();
        // loadWithOrder returns the rows sorted by the map's values. The type filter runs
        // afterwards, so the ranking order survives, and ids with no row are simply missing from
        // the result.
        for (CategoryAsset category : loadWithOrder(context.getContentResolver(), CategoryAsset.class, DatabaseContract.Categories.CONTENT_URI_WITH_STATES, "categories.id", idOrder)) {
            // A null type set keeps every category.
            if (categoryTypeIds == null || categoryTypeIds.contains(category.getCategoryTypeId())) {
                CategoryInfo categoryInfo = new CategoryInfo(category);
                categoryInfo.setPurchased(purchasedCategoryIds != null && purchasedCategoryIds.contains(category.getId()));
                categoryInfos.add(categoryInfo);
            }
        }
        return categoryInfos;
    }

    @Nullable
    public static CategoryState loadCategoryState(@NonNull ContentResolver contentResolver, int categoryId) {
        // At most one state is returned; with several rows, provider order decides which one.
        return loadFirst(contentResolver, CategoryState.class, table("category_states"), "category_id = ?", new String[]{String.valueOf(categoryId)}, null);
    }

    @Nullable
    public static CategoryTypeAsset loadCategoryType(@NonNull ContentResolver contentResolver, int id) {
        Debug.v("id: %d", id);
        return loadFirst(contentResolver, CategoryTypeAsset.class, table("category_types"), "id = ?", new String[]{String.valueOf(id)}, null);
    }

    // Flashcards and quizzes -------------------------------------------------------------------

    /**
     * The flashcards of a category in position order; joinState adds each card's state.
     */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcards(@NonNull Context context, int categoryId, boolean joinState) {
        Debug.v("categoryId: %d", categoryId);
        // The category id is bound into the shared loader; cards come by association position,
        // then flashcard id.
        return loadFlashcards(context.getContentResolver(), "categories.id = ?", new String[]{String.valueOf(categoryId)}, joinState);
    }

    /**
     * The flashcards of a category whose status is the one given; for the unanswered status this
     * includes cards with no state at all.
     */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcardsForCategoryWithFlashcardStatusId(@NonNull Context context, @Nullable UserAsset userAsset, int categoryId, int flashcardStatusId, boolean joinState) {
        Debug.v("categoryId: %d, status: %d", categoryId, flashcardStatusId);
        // ifnull turns a missing state into the unanswered status id, so one equality test covers
        // both cases. With unanswered = U, asking for U returns cards whose state is U plus cards
        // with no state; any other status returns only cards whose state has it.
        String selection = "categories.id = ? AND ifnull(flashcard_states.flashcard_status_id, ?) = ?";
        // FlashcardStatus.getInstance supplies the fallback id that is bound into the ifnull.
        String unanswered = String.valueOf(FlashcardStatus.getInstance(context).unanswered);
        // The three arguments match the three ? marks in order: category id, fallback status,
        // wanted status.
        return loadFlashcards(context.getContentResolver(), selection, new String[]{String.valueOf(categoryId), unanswered, String.valueOf(flashcardStatusId)}, joinState);
    }

    /**
     * One flashcard as shown in a category or, for a user quiz, in the quiz's category.
     */
    @Nullable
    public static FlashcardAsset loadFlashcard(@NonNull Context context, int flashcardId, int categoryId, boolean joinState, boolean isUserQuiz) {
        Debug.v("id: %d, categoryId: %d, userQuiz: %b", flashcardId, categoryId, isUserQuiz);
        // First asks for the card as associated with the given category.
        ArrayList<FlashcardAsset> flashcards = loadFlashcards(context.getContentResolver(), "flashcards.id = ? AND categories.id = ?",
                new String[]{String.valueOf(flashcardId), String.valueOf(categoryId)}, joinState);
        if (flashcards.isEmpty()) {
            // A quiz may hold a card of any category.
            flashcards = loadFlashcards(context.getContentResolver(), "flashcards.id = ?", new String[]{String.valueOf(flashcardId)}, joinState);
        }
        // When several association rows match, the first by association position is returned; null
        // when the card is not found at all.
        return flashcards.isEmpty() ? null : flashcards.get(0);
    }

    /**
     * Every flashcard query goes through here. As the selections show, the URI joins product
     * associations with flashcards, categories and flashcard states.
     */
    private static ArrayList<FlashcardAsset> loadFlashcards(ContentResolver contentResolver, String selection, String[] args, boolean joinState) {
        // A null projection asks for all columns, which the state needs as well as the card.
        Cursor cursor = contentResolver.query(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, null, selection, args, "product_associations.position, flashcards.id");
        ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FlashcardAsset flashcard = AssetFactory.createAssetFromCursor(FlashcardAsset.class, cursor);
                if (joinState) {
                    // The state is built from the same cursor row as the card, so no extra query
                    // is made; without joinState it stays unset.
                    flashcard.setFlashcardState(new FlashcardState(cursor));
                }
                flashcards.add(flashcard);
            }
            cursor.close();
        }
        return flashcards;
    }

    /**
     * The stored flashcard states; onlyWithImages keeps those that have a drawing image, onlyAnswered
     * those with a status.
     */
    @NonNull
    public static List<FlashcardState> loadFlashcardStates(@NonNull ContentResolver contentResolver, @Nullable UserAsset userAsset, boolean onlyAnswered, boolean onlyWithImages) {
        Debug.v();
        // The filters combine with AND: both flags give "image_url IS NOT NULL AND
        // flashcard_status_id IS NOT NULL", and neither gives a null selection and every state.
        String selection = onlyWithImages ? "image_url IS NOT NULL" : null;
        if (onlyAnswered) {
            selection = (selection == null ? "" : selection + " AND ") + "flashcard_status_id IS NOT NULL";
        }
        return load(contentResolver, FlashcardState.class, table("flashcard_states"), selection, null, "id");
    }

    /**
     * Flashcards of the category type whose question or answer contains the query, in association
     * order.
     */
    @NonNull
    public static ArrayList<Listable> searchFlashcards(@NonNull ContentResolver contentResolver, int categoryTypeId, @Nullable String query) {
        Debug.v("type: %d, query: %s", categoryTypeId, query);
        // A null query becomes "%%", which matches any non-null question or answer, so every card
        // of the type that has text is returned.
        String like = "%" + (query == null ? "" : query) + "%";
        // Purchase is decided by the card's category id.
        HashSet<Integer> purchased = PurchaseOrderHelper.getPurchaseData(contentResolver, null).purchasedCategoryIds;
        ArrayList<Listable> listables = new ArrayList<>();
        // The LIKE pattern is bound twice, once for the question and once for the answer.
        for (FlashcardAsset flashcard : loadFlashcards(contentResolver, "categories.category_type_id = ? AND (flashcards.question LIKE ? OR flashcards.answer LIKE ?)",
                new String[]{String.valueOf(categoryTypeId), like, like}, false)) {
            flashcard.setPurchased(purchased.contains(flashcard.getCategoryId()));
            listables.add(flashcard);
        }
        return listables;
    }

    @Nullable
    public static UserQuizAsset loadUserQuiz(@NonNull ContentResolver contentResolver, int id) {
        Debug.v("id: %d", id);
        // The quiz row alone; its cards are loaded by loadUserQuizWithFlashcards.
        return loadFirst(contentResolver, UserQuizAsset.class, table("user_quizzes"), "id = ?", new String[]{String.valueOf(id)}, null);
    }

    /**
     * A user quiz with its flashcards in the quiz's order.
     */
    @Nullable
    public static UserQuizAsset loadUserQuizWithFlashcards(@NonNull Context context, int id, boolean joinState) {
        // A missing quiz returns null without loading any cards.
        UserQuizAsset userQuiz = loadUserQuiz(context.getContentResolver(), id);
        if (userQuiz != null) {
            ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
            // A quiz with a null id array gets an empty list rather than null.
            if (userQuiz.getFlashcardIds() != null) {
                // Cards load in the array's order, each in one or two queries. Ids with no card
                // are dropped, so the list can be shorter than the array.
                for (int flashcardId : userQuiz.getFlashcardIds()) {
                    // The quiz's category id is passed, so loadFlashcard looks there first and
                    // then falls back to any category.
                    FlashcardAsset flashcard = loadFlashcard(context, flashcardId, userQuiz.getCategoryId(), joinState, true);
                    if (flashcard != null) {
                        flashcards.add(flashcard);
                    }
                }
            }
            userQuiz.setFlashcardAssets(flashcards);
        }
        return userQuiz;
    }

    // Mnemonics --------------------------------------------------------------------------------

    /**
     * A mnemonic with its sub-topics.
     */
    @Nullable
    public static MnemonicAsset loadMnemonic(@NonNull ContentResolver contentResolver, @Nullable String id) {
        Debug.v("id: %s", id);
        MnemonicAsset mnemonic = loadFirst(contentResolver, MnemonicAsset.class, table("mnemonics"), "id = ?", new String[]{id}, null);
        if (mnemonic != null) {
            // The sub-topics come from a second query, by position then id, and are attached only
            // when the mnemonic exists.
            mnemonic.setMnemonicSubtopics(load(contentResolver, MnemonicSubtopicAsset.class, table("mnemonic_subtopics"),
                    "mnemonic_id = ?", new String[]{id}, "position, id"));
        }
        return mnemonic;
    }

    @NonNull
    public static ArrayList<MnemonicAsset> loadMnemonics(@NonNull ContentResolver contentResolver, @Nullable String categoryId) {
        Debug.v("categoryId: %s", categoryId);
        // The category id is bound as given; sorted by number, then by title ignoring case.
        return load(contentResolver, MnemonicAsset.class, table("mnemonics"), "category_id = ?", new String[]{categoryId}, "number, title COLLATE NOCASE");
    }

    /**
     * Mnemonics of the category type whose title or text has a word starting with the query
     * (all of them for an empty query), purchased by their category.
     */
    @NonNull
    public static ArrayList<Listable> searchMnemonics(@NonNull ContentResolver contentResolver, int categoryTypeId, @Nullable CharSequence query) {
        Debug.v("type: %d, query: %s", categoryTypeId, query);
        StringBuilder pattern = new StringBuilder();
        // Splits on runs of anything that is not a letter or digit, so "heart-fail" gives "heart"
        // and "fail". A leading separator yields an empty first word, which is skipped below.
        for (String word : String.valueOf(query == null ? "" : query).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                // Each word gets a trailing * for a prefix match, and words are joined by spaces:
                // "heart-fail" becomes "heart* fail*".
                pattern.append(pattern.length() == 0 ? "" : " ").append(word).append('*');
            }
        }
        // Purchase is decided by the mnemonic's category id.
        HashSet<Integer> purchased = PurchaseOrderHelper.getPurchaseData(contentResolver, null).purchasedCategoryIds;
        ArrayList<Listable> listables = new ArrayList<>();
        // The pattern and the category type id both go into the URI, with the selection and
        // arguments null. An empty pattern passes "%" in its place.
        for (MnemonicAsset mnemonic : load(contentResolver, MnemonicAsset.class,
                DatabaseContract.MnemonicsFts.buildMnemonicFtsWithCategoriesUri(pattern.length() == 0 ? "%" : pattern.toString(), String.valueOf(categoryTypeId)),
                MnemonicAsset.PROJECTION_FTS, null, null, "mnemonics.number, mnemonics.title COLLATE NOCASE")) {
            mnemonic.setPurchased(purchased.contains(mnemonic.getCategoryId()));
            listables.add(mnemonic);
        }
        return listables;
    }

    // Topics -----------------------------------------------------------------------------------

    /**
     * The topics of every category of the type, each with its category id and purchased by its
     * category. Sub-topics are not listed.
     */
    @NonNull
    public static ArrayList<TopicAsset> loadTopicsForCategoryTypeId(@NonNull Context context, int categoryTypeId, @NonNull PurchaseOrderHelper.Data data) {
        Debug.v("type: %d", categoryTypeId);
        // parent_id = 0 keeps top-level topics only; byCategory is true, so purchase is looked up
        // by each topic's category.
        return loadTopics(context.getContentResolver(), "categories.category_type_id = ? AND topics.parent_id = 0",
                new String[]{String.valueOf(categoryTypeId)}, data.purchasedCategoryIds, true);
    }

    @NonNull
    public static ArrayList<Listable> loadTopicsForCategoryId(@NonNull Context context, int categoryId, @NonNull PurchaseOrderHelper.Data data) {
        Debug.v("categoryId: %d", categoryId);
        // The copy into ArrayList<Listable> is needed because Java generics do not treat
        // ArrayList<TopicAsset> as an ArrayList<Listable>.
        return new ArrayList<Listable>(loadTopics(context.getContentResolver(), "categories.id = ? AND topics.parent_id = 0",
                new String[]{String.valueOf(categoryId)}, data.purchasedCategoryIds, true));
    }

    /**
     * Topics whose title has the query, limited to a category type and a category when those are
     * not 0, purchased by topic id.
     */
    @NonNull
    public static ArrayList<Listable> searchTopics(@NonNull ContentResolver contentResolver, @Nullable String query, int categoryTypeId, int categoryId, @Nullable HashSet<Integer> purchasedTopicIds) {
        Debug.v("query: %s, type: %d, category: %d", query, categoryTypeId, categoryId);
        // A null set falls back to the purchased topic ids from PurchaseOrderHelper.
        HashSet<Integer> purchased = purchasedTopicIds != null ? purchasedTopicIds : PurchaseOrderHelper.getPurchaseData(contentResolver, null).purchasedTopicIds;
        ArrayList<Listable> listables = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        // Each "? = '0'" compares the bound id text with '0', so an id of 0 makes its clause true
        // and drops that filter. For categoryTypeId 5 and categoryId 0 the arguments are "%q%",
        // "5", "5", "0", "0": the type filter applies and the category filter is off. Sub-topics
        // are not excluded.
        for (TopicAsset topic : loadTopics(contentResolver, "topics.title LIKE ? AND (? = '0' OR categories.category_type_id = ?) AND (? = '0' OR categories.id = ?)",
                new String[]{"%" + (query == null ? "" : query) + "%", String.valueOf(categoryTypeId), String.valueOf(categoryTypeId),
                        String.valueOf(categoryId), String.valueOf(categoryId)}, purchased, false)) {
            // A topic in several categories is listed once.
            if (seen.add(topic.getId())) {
                // The first row for a topic wins, which in this sort order is the one with the
                // lowest association position.
                listables.add(topic);
            }
        }
        return listables;
    }

    /**
     * Shared topic loader over the association join; association order comes first, then the
     * topic's own position and id.
     */
    private static ArrayList<TopicAsset> loadTopics(ContentResolver contentResolver, String selection, String[] args, HashSet<Integer> purchasedIds, boolean byCategory) {
        ArrayList<TopicAsset> topics = load(contentResolver, TopicAsset.class, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS, selection, args,
                "product_associations.position, topics.position, topics.id");
        for (TopicAsset topic : topics) {
            // byCategory picks which id is looked up in the purchased set: the category id for
            // category listings, the topic id for searches. A null set marks every topic
            // unpurchased.
            topic.setPurchased(purchasedIds != null && purchasedIds.contains(byCategory ? topic.getCategoryId() : topic.getId()));
        }
        return topics;
    }

    @Nullable
    public static TopicAsset loadTopicAsset(@NonNull Context context, int id) {
        Debug.v("id: %d", id);
        // Reads the plain topics table, so no category fields are joined.
        TopicAsset topic = loadFirst(context.getContentResolver(), TopicAsset.class, table(TOPICS), "id = ?", new String[]{String.valueOf(id)}, null);
        if (topic != null) {
            // Purchase is looked up by topic id in the set from getPurchaseTopicData.
            topic.setPurchased(PurchaseOrderHelper.getPurchaseTopicData(context).purchasedTopicIds.contains(id));
        }
        return topic;
    }

    @Nullable
    public static AssetAssociable loadTopicAssetAssociationsPrimary(@NonNull Context context, int topicId) {
        // Of the "primary" associations only the first by position is returned, or null when there
        // is none.
        ArrayList<AssetAssociable> associations = loadAssociations(context.getContentResolver(), "topic", topicId, "primary");
        return associations.isEmpty() ? null : associations.get(0);
    }

    @NonNull
    public static ArrayList<AssetAssociable> loadTopicAssetAssociationsContent(@NonNull Context context, int topicId) {
        return loadAssociations(context.getContentResolver(), "topic", topicId, "content");
    }

    @NonNull
    public static ArrayList<AssetAssociable> loadMnemonicAssetAssociationsContent(@NonNull Context context, int mnemonicId) {
        return loadAssociations(context.getContentResolver(), "mnemonic", mnemonicId, "content");
    }

    /**
     * Rows of asset_associations for one asset. The types are bound as text and the id as its
     * decimal string, sorted by position then id.
     */
    private static ArrayList<AssetAssociable> loadAssociations(ContentResolver contentResolver, String assetType, int assetId, String associationType) {
        return load(contentResolver, AssetAssociable.class, table("asset_associations"), "asset_type = ? AND asset_id = ? AND association_type = ?",
                new String[]{assetType, String.valueOf(assetId), associationType}, "position, id");
    }

    @NonNull
    public static ArrayList<TopicAsset> loadTopicAssetSubtopics(@NonNull Context context, int topicId) {
        // Direct children only, one level deep; purchased is left unset.
        return load(context.getContentResolver(), TopicAsset.class, table(TOPICS), "parent_id = ?", new String[]{String.valueOf(topicId)}, "position, id");
    }

    @NonNull
    public static ArrayList<TopicAsset> loadTopicsWithOrder(@NonNull ContentResolver contentResolver, @NonNull SparseIntArray idOrder, @Nullable HashSet<Integer> purchasedTopicIds) {
        // Ids are matched against the id column, and rows come back sorted by the map's values.
        ArrayList<TopicAsset> topics = loadWithOrder(contentResolver, TopicAsset.class, table(TOPICS), "id", idOrder);
        for (TopicAsset topic : topics) {
            topic.setPurchased(purchasedTopicIds != null && purchasedTopicIds.contains(topic.getId()));
        }
        return topics;
    }

    /**
     * Bookmarked topics whose title contains the query.
     */
    @NonNull
    public static ArrayList<TopicAsset> loadBookmarkedTypesTopic(@NonNull Context context, @Nullable String query, @Nullable HashSet<Integer> purchasedTopicIds) {
        Debug.v("query: %s", query);
        // The subquery keeps only topics bookmarked with type 'topic'; a null query matches every
        // bookmarked topic that has a title. Sorted by title, ignoring case.
        ArrayList<TopicAsset> topics = load(context.getContentResolver(), TopicAsset.class, table(TOPICS),
                "title LIKE ? AND id IN(SELECT bookmarkable_id FROM bookmarks WHERE bookmarkable_type = 'topic')",
                new String[]{"%" + (query == null ? "" : query) + "%"}, "title COLLATE NOCASE");
        for (TopicAsset topic : topics) {
            topic.setPurchased(purchasedTopicIds != null && purchasedTopicIds.contains(topic.getId()));
        }
        return topics;
    }

    // Monographs -------------------------------------------------------------------------------

    @Nullable
    public static MonographAsset loadMonograph(@NonNull ContentResolver contentResolver, int id) {
        Debug.v("id: %d", id);
        return loadFirst(contentResolver, MonographAsset.class, table("monographs"), "id = ?", new String[]{String.valueOf(id)}, null);
    }

    @NonNull
    public static ArrayList<MonographAsset> loadMonographsWithOrder(@NonNull ContentResolver contentResolver, @NonNull SparseIntArray idOrder, @Nullable HashSet<Integer> purchasedMonographIds) {
        // The map's order is kept, and the flags are then set by monograph id.
        return markMonographs(loadWithOrder(contentResolver, MonographAsset.class, table("monographs"), "id", idOrder), purchasedMonographIds);
    }

    /**
     * Monographs whose generic or trade names have the query, A-Z.
     */
    @NonNull
    public static ArrayList<MonographAsset> searchMonographs(@NonNull ContentResolver contentResolver, @Nullable String query, @Nullable HashSet<Integer> purchasedMonographIds) {
        Debug.v("query: %s", query);
        String like = "%" + (query == null ? "" : query) + "%";
        // A match in either name column counts, and a null query gives "%%". Sorted by generic
        // name, ignoring case.
        return markMonographs(load(contentResolver, MonographAsset.class, table("monographs"), "generic_name LIKE ? OR trade_names LIKE ?",
                new String[]{like, like}, "generic_name COLLATE NOCASE"), purchasedMonographIds);
    }

    /**
     * One row per drug name (generic and trade) that has the query, A-Z, limited to a monograph
     * category unless categoryId is 0.
     */
    @NonNull
    public static ArrayList<MonographDrugNameInfo> searchMonographsDrugNames(@NonNull ContentResolver contentResolver, @Nullable String query, int categoryId, @Nullable HashSet<Integer> purchasedMonographIds) {
        Debug.v("query: %s, categoryId: %d", query, categoryId);
        ArrayList<MonographDrugNameInfo> drugNames = new ArrayList<>();
        // Reads name and monograph id from the drug name table. The subquery limits rows to
        // monographs of the category, with the same "? = '0'" switch as searchTopics, so
        // categoryId 0 drops the filter.
        Cursor cursor = contentResolver.query(table("monograph_drug_names"), new String[]{"name", "monograph_id"},
                "name LIKE ? AND monograph_id IN(SELECT id FROM monographs WHERE ? = '0' OR category_id = ?)",
                new String[]{"%" + (query == null ? "" : query) + "%", String.valueOf(categoryId), String.valueOf(categoryId)}, "name COLLATE NOCASE");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // One monograph query per matching name, so a monograph with several matching
                // names yields one row per name.
                MonographAsset monograph = loadMonograph(contentResolver, cursor.getInt(1));
                // Names whose monograph row is missing are skipped.
                if (monograph != null) {
                    MonographDrugNameInfo drugName = new MonographDrugNameInfo(cursor.getString(0), monograph);
                    drugName.setPurchased(purchasedMonographIds != null && purchasedMonographIds.contains(monograph.getId()));
                    drugNames.add(drugName);
                }
            }
            cursor.close();
        }
        return drugNames;
    }

    @NonNull
    public static ArrayList<MonographAsset> loadBookmarkedTypesMonograph(@NonNull Context context, @Nullable String query, @Nullable HashSet<Integer> purchasedMonographIds) {
        Debug.v("query: %s", query);
        String like = "%" + (query == null ? "" : query) + "%";
        // As searchMonographs, but limited to monographs bookmarked with type 'monograph'.
        return markMonographs(load(context.getContentResolver(), MonographAsset.class, table("monographs"),
                "(generic_name LIKE ? OR trade_names LIKE ?) AND id IN(SELECT bookmarkable_id FROM bookmarks WHERE bookmarkable_type = 'monograph')",
                new String[]{like, like}, "generic_name COLLATE NOCASE"), purchasedMonographIds);
    }

    /**
     * Sets the flag on each item in place and returns the same list, so calls can be wrapped
     * around a load; a null set marks everything unpurchased.
     */
    private static ArrayList<MonographAsset> markMonographs(ArrayList<MonographAsset> monographs, HashSet<Integer> purchasedMonographIds) {
        for (MonographAsset monograph : monographs) {
            monograph.setPurchased(purchasedMonographIds != null && purchasedMonographIds.contains(monograph.getId()));
        }
        return monographs;
    }

    // Web pages, attachments, certifications, cross-sells -------------------------------------

    @Nullable
    public static WebPageAsset loadWebPage(@NonNull ContentResolver contentResolver, @Nullable String id) {
        Debug.v("id: %s", id);
        return loadFirst(contentResolver, WebPageAsset.class, table("web_pages"), "id = ?", new String[]{id}, null);
    }

    /**
     * The web pages of one category in position order, with the category id bound as given.
     */
    @NonNull
    public static ArrayList<WebPageAsset> loadWebPages(@NonNull ContentResolver contentResolver, @Nullable String categoryId) {
        Debug.v("categoryId: %s", categoryId);
        return load(contentResolver, WebPageAsset.class, table("web_pages"), "category_id = ?", new String[]{categoryId}, "position, id");
    }

    @Nullable
    public static ExamStrategyAsset loadExamStrategy(@NonNull ContentResolver contentResolver, @Nullable String id) {
        Debug.v("id: %s", id);
        return loadFirst(contentResolver, ExamStrategyAsset.class, table("exam_strategies"), "id = ?", new String[]{id}, null);
    }

    @Nullable
    public static StudyStrategyAsset loadStudyStrategy(@NonNull ContentResolver contentResolver, @Nullable String id) {
        Debug.v("id: %s", id);
        return loadFirst(contentResolver, StudyStrategyAsset.class, table("study_strategies"), "id = ?", new String[]{id}, null);
    }

    @Nullable
    public static AttachmentAsset loadAttachment(@NonNull ContentResolver contentResolver, int id) {
        Debug.v("id: %d", id);
        return loadFirst(contentResolver, AttachmentAsset.class, table("attachments"), "id = ?", new String[]{String.valueOf(id)}, null);
    }

    /**
     * The attachments in categories of the type, by category and position, each once.
     */
    @NonNull
    public static ArrayList<AttachmentAsset> loadAttachmentsForCategoryTypeId(@NonNull ContentResolver contentResolver, int categoryTypeId) {
        Debug.v("type: %d", categoryTypeId);
        ArrayList<AttachmentAsset> attachments = new ArrayList<>();
        // Sorted by category position, then association position, so an attachment linked from
        // several categories first shows up under the lowest-positioned one.
        for (AttachmentAsset attachment : load(contentResolver, AttachmentAsset.class, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS,
                "categories.category_type_id = ?", new String[]{String.valueOf(categoryTypeId)}, "categories.position, product_associations.position")) {
            // contains compares with AttachmentAsset's equals and scans the list, so the first
            // occurrence is kept and the cost grows with the square of the row count.
            if (!attachments.contains(attachment)) {
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    /** The attachments of one category, by position. */
    @NonNull
    public static ArrayList<AttachmentAsset> loadAttachmentsForCategoryId(@NonNull ContentResolver contentResolver, int categoryId) {
        Debug.v("category: %d", categoryId);
        // Filters on the association's category id and sorts only by association position, so
        // equal positions come in provider order.
        return load(contentResolver, AttachmentAsset.class, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS,
                "product_associations.category_id = ?", new String[]{String.valueOf(categoryId)}, "product_associations.position");
    }

    @NonNull
    public static ArrayList<CertificationAsset> loadCertifications(@NonNull ContentResolver contentResolver) {
        return load(contentResolver, CertificationAsset.class, table("certifications"), null, null, "position, id");
    }

    /** The user's custom quizzes, newest first. */
    @NonNull
    public static ArrayList<UserQuizAsset> loadUserQuizzes(@NonNull ContentResolver contentResolver) {
        // Ties on created_at fall back to the higher id first.
        return load(contentResolver, UserQuizAsset.class, table("user_quizzes"), null, null, "created_at DESC, id DESC");
    }

    @Nullable
    public static CertificationAsset loadCertification(@NonNull ContentResolver contentResolver, int id) {
        Debug.v("id: %d", id);
        return loadFirst(contentResolver, CertificationAsset.class, table("certifications"), "id = ?", new String[]{String.valueOf(id)}, null);
    }

    /**
     * The user's certifications, each with its certification.
     */
    @NonNull
    public static List<UserCertificationAsset> loadUserCertifications(@NonNull Context context, boolean onlyInProgress, boolean onlyCompleted) {
        Debug.v();
        // onlyInProgress takes precedence: with both flags true only the state 2 filter applies,
        // and with both false every row is read.
        String selection = onlyInProgress ? "user_certification_state = 2" : (onlyCompleted ? "user_certification_state = 3" : null);
        ArrayList<UserCertificationAsset> userCertifications = load(context.getContentResolver(), UserCertificationAsset.class, table("user_certifications"), selection, null, "id");
        for (UserCertificationAsset userCertification : userCertifications) {
            // One certification query per user certification; the result is null when that
            // certification is not on the device.
            userCertification.setCertificationAsset(loadCertification(context.getContentResolver(), userCertification.getCertificationId()));
        }
        // A certification that a later content sync brings is not on the device yet.
        userCertifications.removeIf(userCertification -> userCertification.getCertificationAsset() == null);
        return userCertifications;
    }

    /**
     * The cross-sells in position order, then by id.
     */
    @NonNull
    public static ArrayList<CrossSellAsset> loadCrossSellAssets(@NonNull ContentResolver contentResolver) {
        Debug.v();
        return load(contentResolver, CrossSellAsset.class, table("cross_sells"), null, null, "position, id");
    }

    // Queries ----------------------------------------------------------------------------------

    private static Uri table(String name) {
        // Every plain-table URI is built through DatabaseContract.buildTableUri.
        return DatabaseContract.buildTableUri(name);
    }

    /**
     * Returns count comma-separated ? marks: 0 gives "", 1 gives "?" and 3 gives "?,?,?"; callers
     * bind exactly count arguments.
     */
    private static String placeholders(int count) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        return placeholders.toString();
    }

    /**
     * Boxes each int into the collection; a null array adds nothing.
     */
    private static void addAll(Collection<Integer> ids, @Nullable int[] values) {
        if (values != null) {
            for (int value : values) {
                ids.add(value);
            }
        }
    }

    /**
     * Shortcut for the full load with a null projection, which asks the provider for all columns.
     */
    private static <T> ArrayList<T> load(ContentResolver contentResolver, Class<T> assetClass, Uri uri, String selection, String[] args, String sortOrder) {
        return load(contentResolver, assetClass, uri, null, selection, args, sortOrder);
    }

    /**
     * Returns one asset per row in cursor order, and an empty list, not null, when there are no
     * rows or the provider returns a null cursor.
     */
    private static <T> ArrayList<T> load(ContentResolver contentResolver, Class<T> assetClass, Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        ArrayList<T> assets = new ArrayList<>();
        Cursor cursor = contentResolver.query(uri, projection, selection, args, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                assets.add(AssetFactory.createAssetFromCursor(assetClass, cursor));
            }
            cursor.close();
        }
        return assets;
    }

    /**
     * Reads every matching row and keeps the first, so the sort order decides which one is
     * returned; null when nothing matches.
     */
    private static <T> T loadFirst(ContentResolver contentResolver, Class<T> assetClass, Uri uri, String selection, String[] args, String sortOrder) {
        ArrayList<T> assets = load(contentResolver, assetClass, uri, selection, args, sortOrder);
        return assets.isEmpty() ? null : assets.get(0);
    }

    /**
     * The rows whose ids are the map's keys, sorted by the map's values.
     */
    private static <T extends Asset> ArrayList<T> loadWithOrder(ContentResolver contentResolver, Class<T> assetClass, Uri uri, String idColumn, SparseIntArray idOrder) {
        // keyAt walks the map's keys in ascending order, and each key is bound as text in the IN
        // list.
        String[] ids = new String[idOrder.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(idOrder.keyAt(i));
        }
        // No sort order is asked of the provider, because the ordering happens in memory below.
        ArrayList<T> assets = load(contentResolver, assetClass, uri, idColumn + " IN(" + placeholders(ids.length) + ")", ids, null);
        // SparseIntArray.get returns 0 for a key not in the map. For the map {3→2, 7→1}, ids 3 and
        // 7 are queried and id 7 comes first, then id 3. Collections.sort is stable, so equal
        // values keep the query's row order.
        Collections.sort(assets, (lhs, rhs) -> Integer.compare(idOrder.get(lhs.getId()), idOrder.get(rhs.getId())));
        return assets;
    }
}
