/*
 * Builds, on a background thread, the category list for one navigation destination, together with
 * per-category and overall flashcard and quiz statistics, and caches the result in a
 * CategoryInfoHolder. loadInBackground runs in a fixed order: it reads purchase data, then setup,
 * then loadCategoryData, then loadData. setup picks the model and state content URIs and the stat
 * flags from the destination. loadCategoryData fills the list, and loadData attaches
 * subcategories, sorts, and sums the stats. Every later step reads the fields that setup writes,
 * so setup must run before the others. buildCategoryInfoSelections and getCategoryInfo are static
 * and take no loader state.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ParentCategoryInfo;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Configure an instance once through its constructor: setup only ever turns the boolean flags on
 * and never clears them.
 */
public class CategoriesLoader extends AsyncTaskLoader<CategoryInfoHolder> {

    /**
     * Content URI counted with count(*) to get the number of associated items for a selection. It
     * stays null for destinations setup does not recognise, and then getCategoryInfo yields 0.
     */
    private Uri mModelUri;
    /**
     * Content URI whose rows become FlashcardState objects in loadStates. It is null for
     * destinations that gather no state stats. loadStates is only reached when a stat flag is set,
     * and every destination that sets one also sets this URI.
     */
    private Uri mStateUri;

    /**
     * Cached result; once it is non-null, onStartLoading no longer triggers a load.
     */
    private CategoryInfoHolder mCategoryInfoHolder;

    private NavigationItemAsset mNavigationItemAsset;
    private String mSearchText;
    /**
     * Taken from the constructor. The parent category is then wrapped in ParentCategoryInfo, and
     * the stats of every category listed after it are added into it.
     */
    private boolean mIncludeParentCategory;
    /**
     * Set by setup for the two review destinations. The parent category is then added as a plain
     * CategoryInfo, so it is processed like any other entry.
     */
    private boolean mSingleCategory;
    /**
     * Set for progress, flashcard and terminology destinations. It enables the colour and
     * correctness counts and the extra purchased-only pass.
     */
    private boolean mGetFilterStats;
    /**
     * Set for quiz and review destinations. It enables quiz counting and loading categories joined
     * with their state.
     */
    private boolean mGetQuizStats;
    /**
     * Set only for the progress destination. Like the quiz flag, it joins category state and
     * enables the all-categories stats pass, but not quiz counting.
     */
    private boolean mMyProgress;
    /**
     * Consulted only when the navigation item has no resource id. Its navigation items then supply
     * the category ids to load.
     */
    private String[] mSupportedDestinations;

    /**
     * Filled at the start of loadInBackground. Its purchasedCategoryIds drive category loading and
     * the purchased flag of topic subcategories, and the whole object is passed to the sort.
     */
    private PurchaseOrderHelper.Data mCategoryData;
    /**
     * Holds the red, yellow and green status ids that updateFilterStats compares flashcard states
     * against.
     */
    private FlashcardStatus mFlashcardStatus;
    /**
     * Its completed id decides which quizzes count toward quizCompleted.
     */
    private CategoryStatus mCategoryStatus;

    /**
     * Delegates with no search text. The omitted varargs arrive as an empty array, not null, so
     * without a resource id no categories are loaded.
     */
    public CategoriesLoader(@NonNull Context context, @NonNull NavigationItemAsset navigation, boolean includeParent) {
        this(context, navigation, null, includeParent);
    }

    public CategoriesLoader(@NonNull Context context, @NonNull NavigationItemAsset navigation, @Nullable String search, boolean includeParent, @Nullable String... supportedDestinations) {
        super(context);
        Debug.v("navigation: %s", navigation);
        mNavigationItemAsset = navigation;
        mSearchText = search;
        mIncludeParentCategory = includeParent;
        mSupportedDestinations = supportedDestinations;
    }

    @Override
    protected void onStartLoading() {
        // Loads only while nothing is cached; a restart after a finished load does not query
        // again.
        if (mCategoryInfoHolder == null) {
            forceLoad();
        }
    }

    @Override
    public CategoryInfoHolder loadInBackground() {
        Debug.v();

        // Start time for the debug timings; each logged duration is cumulative from here.
        long time = System.currentTimeMillis();

        // Load purchase order receipts.
        mCategoryData = PurchaseOrderHelper.getPurchaseCategoryData(getContext());

        Debug.v("typeName: %s, available: %s", mCategoryData.purchaseOrderTypeName, mCategoryData.availableOrderAssets.size());
        Debug.v("Loading purchase receipts time: %dms", (System.currentTimeMillis() - time));

        // Setup.
        CategoryInfoHolder categoryInfoHolder = setup();

        // Load category data.
        loadCategoryData(categoryInfoHolder.categoryInfoList);

        Debug.v("Loading category time: %dms", (System.currentTimeMillis() - time));

        // Stats are not retrieved for monographs.
        if (!NavigationDestination.isMonograph(mNavigationItemAsset.getNavigationDestination())) {
            // Load data.
            loadData(categoryInfoHolder);

            Debug.v("Total loading time: %dms", (System.currentTimeMillis() - time));
        }

        // Cached so that onStartLoading skips reloading.
        mCategoryInfoHolder = categoryInfoHolder;

        return mCategoryInfoHolder;
    }

    /**
     * Appends to categoryInfos the optional parent category first, then the matching categories
     * from AssetHelper.loadCategories. It depends on setup having set mSingleCategory,
     * mGetQuizStats and mMyProgress, and on mCategoryData being loaded.
     */
    private void loadCategoryData(@NonNull ArrayList<Listable> categoryInfos) {
        Debug.v();

        // Get context.
        Context context = getContext();

        // Add the resource id, if applicable.
        HashSet<Integer> categoryIds = new HashSet<>();
        // The navigation item's own resource id takes precedence; supported destinations are
        // consulted only when it is 0.
        if (mNavigationItemAsset.getResourceId() != 0) {
            categoryIds.add(mNavigationItemAsset.getResourceId());
        } else if (mSupportedDestinations != null) {
            // Without a resource id, retrieve the category ids of the supported destinations.
            for (NavigationItemAsset navigationItemAsset : AssetHelper.loadNavigationItems(context.getContentResolver(), mSupportedDestinations)) {
                categoryIds.add(navigationItemAsset.getResourceId());
            }
        }

        // Reference search has no parent category.
        int parentCategoryId;
        String parentCategoryIdString;
        // The parent id comes from the navigation item's extra int, and its string form filters
        // loadCategories. Reference search passes 0 and a null filter instead.
        if (!NavigationDestination.isReferenceSearch(mNavigationItemAsset.getNavigationDestination())) {
            parentCategoryId = mNavigationItemAsset.getExtraInt();
            parentCategoryIdString = String.valueOf(parentCategoryId);
        } else {
            parentCategoryIdString = null;
            parentCategoryId = 0;
        }

        // Load the parent category itself, if requested.
        if (mSingleCategory || mIncludeParentCategory) {
            // Loaded whenever requested, even when categoryIds is empty. Category state is joined
            // only when quiz or progress stats will read it.
            CategoryAsset categoryAsset = AssetHelper.loadCategory(context.getContentResolver(), parentCategoryId, false, (mGetQuizStats || mMyProgress));
            CategoryInfo categoryInfo = new CategoryInfo(categoryAsset);
            // Only the include-parent case marks the entry as root; single-category mode keeps it
            // as a regular entry.
            if (mIncludeParentCategory) {
                categoryInfo = new ParentCategoryInfo(categoryInfo);
            }
            categoryInfos.add(categoryInfo);
        }

        // With no ids, no query runs, and the list holds at most the parent entry.
        if (categoryIds.size() != 0) {
            categoryInfos.addAll(AssetHelper.loadCategories(context.getContentResolver(), categoryIds, parentCategoryIdString, mSearchText, mCategoryData.purchasedCategoryIds, (mGetQuizStats || mMyProgress), NavigationDestination.isMonograph(mNavigationItemAsset.getNavigationDestination())));
        }
    }

    /**
     * Attaches each category's recursive subcategories and longest streak, optionally copies in
     * category state, sorts into sections, and then accumulates the stats of every non-root,
     * non-section entry.
     */
    private void loadData(CategoryInfoHolder categoryInfoHolder) {
        Debug.v();

        // Load and possibly filter the data per category.
        for (Listable listable : categoryInfoHolder.categoryInfoList) {
            Debug.v("Loading category info: %s", listable);

            CategoryInfo categoryInfo = (CategoryInfo) listable;

            // Starts from the category's own streak and is raised to the largest streak among its
            // subcategories below.
            categoryInfo.longestStreak = categoryInfo.getAssetAsCategory().category_state_longest_streak;

            categoryInfo.subcategoryInfos = AssetHelper.loadCategorySubcategoriesRecursive(getContext().getContentResolver(), categoryInfo.getAssetAsCategory());

            // Mark any available subcategories and update the longest streak amount.
            for (Listable subInfo : categoryInfo.subcategoryInfos) {
                CategoryAsset subcategory = (CategoryAsset) subInfo.getModel();
                Debug.v("Adding subcategory (id: %d, name: %s)", subcategory.getId(), subcategory.getName());
                if (categoryInfo.longestStreak < subcategory.category_state_longest_streak) {
                    categoryInfo.longestStreak = subcategory.category_state_longest_streak;
                }
                // The purchased flag of subcategories is set only for this exact destination
                // string; other destinations keep whatever flag loadCategorySubcategoriesRecursive
                // produced.
                if ("interal_search_reference_topics".equals(mNavigationItemAsset.getNavigationDestination())) {
                    subInfo.setPurchased(mCategoryData.purchasedCategoryIds.contains(subcategory.getId())); // set purchased only for internal search topics
                }
            }

            // When a category state exists, its longest streak replaces the maximum computed from
            // subcategories above, and its status id later decides quiz completion.
            if (mGetQuizStats || mMyProgress) {
                CategoryState categoryState = categoryInfo.getAssetAsCategory().getCategoryState();
                if (categoryState != null) {
                    categoryInfo.getAssetAsCategory().category_state_status_id = categoryState.getCategoryStatusId();
                    categoryInfo.getAssetAsCategory().category_state_longest_streak = categoryState.getLongestStreak();
                    categoryInfo.getAssetAsCategory().category_state_number = categoryState.getNumber();

                    categoryInfo.longestStreak = categoryState.getLongestStreak();
                }
            }
        }

        // Group listables for screen and sort the listables.
        if (!NavigationDestination.isReferenceSearch(mNavigationItemAsset.getNavigationDestination())) {
            // Reference search skips the sort, so its list stays in load order.
            PurchaseOrderHelper.sortListablesAddSections(categoryInfoHolder.categoryInfoList, mCategoryData, null, mIncludeParentCategory, false);
        }

        // Calculate the stats of each category, also adding them to the parent category.
        CategoryInfo rootCategoryInfo = null;
        // Second pass after sorting. A ParentCategoryInfo becomes the root for the entries that
        // follow it in list order; entries before it add nothing to any root.
        for (Listable listable : categoryInfoHolder.categoryInfoList) {
            CategoryInfo categoryInfo = (CategoryInfo) listable;

            if (categoryInfo instanceof ParentCategoryInfo) {
                rootCategoryInfo = categoryInfo;
                continue;
            } else if ((categoryInfo instanceof CategoriesSection)) {
                continue;
            }

            // Each entry is processed with its full subcategory list at top level; chunking
            // happens inside.
            loadCategoryInfoData(categoryInfoHolder, rootCategoryInfo, categoryInfo, categoryInfo.subcategoryInfos, true);
        }
    }

    /**
     * Accumulates quiz counts, colour and correctness stats, and unanswered counts for one
     * category into the holder, the category and the optional root. Entries over 70 recurse with
     * topLevel false, so the category itself is counted only once. With 150 subcategories, the
     * first call handles 0 to 69 plus the category. A recursive call handles 70 to 139, and a
     * further one handles 140 to 149.
     */
    private void loadCategoryInfoData(CategoryInfoHolder categoryInfoHolder, CategoryInfo rootCategoryInfo, CategoryInfo categoryInfo, ArrayList<Listable> subcategoryInfos, boolean topLevel) {
        Debug.v("topLevel: %b", topLevel);

        if (topLevel) {
            int size = categoryInfo.subcategoryInfos.size();
            Debug.v("subcategory (title: %s, size: %d)", categoryInfo.getAssetAsCategory().getName(), size);
            // A leaf category with no subcategories counts as one quiz itself. Otherwise each
            // subcategory is counted in the loop below.
            if (mGetQuizStats && (size == 0)) {
                ++categoryInfoHolder.quizTotal;
                ++categoryInfo.quizTotal;
                if (categoryInfo.isPurchased()) {
                    ++categoryInfo.quizFreeTotal;
                }
                if (categoryInfo.getAssetAsCategory().category_state_status_id == mCategoryStatus.completed) {
                    ++categoryInfoHolder.quizCompleted;
                }
            }
        }

        // Process the subcategories in chunks of at most 70.
        ArrayList<Listable> categoryInfos = subcategoryInfos;
        int size = subcategoryInfos.size();
        // Splits before counting: the tail goes to a recursive call first, and this call keeps
        // only the first 70 entries.
        if ((size > 70)) {
            loadCategoryInfoData(categoryInfoHolder, rootCategoryInfo, categoryInfo, new ArrayList<Listable>(subcategoryInfos.subList(70, size)), false);
            categoryInfos = new ArrayList<Listable>(subcategoryInfos.subList(0, 70));
            size = categoryInfos.size();
        }
        for (int index = 0; index < size; ++index) {
            if (mGetQuizStats) {
                CategoryInfo listable = (CategoryInfo) categoryInfos.get(index);
                ++categoryInfoHolder.quizTotal;
                ++categoryInfo.quizTotal;
                if (listable.isPurchased()) {
                    ++categoryInfo.quizFreeTotal;
                }
                if (listable.getAssetAsCategory().category_state_status_id == mCategoryStatus.completed) {
                    ++categoryInfoHolder.quizCompleted;
                }
            }
        }

        // Element 0 selects purchased categories and element 1 selects all of them. Both are empty
        // when this call is not top level and the chunk is empty.
        String[] purchasedFreeSelection = buildCategoryInfoSelections(categoryInfo, categoryInfos, topLevel);

        // Update purchased and free category selections if a specific supported attachment type.
        if ((topLevel || (categoryInfos.size() > 0)) && NavigationDestination.isAttachment(mNavigationItemAsset.getNavigationDestination())) {
            String supportedAttachments = MediaHelper.getCategoriesSupportedAttachmentsQuerySelection();
            purchasedFreeSelection[0] = purchasedFreeSelection[0] + " AND " + supportedAttachments;
            purchasedFreeSelection[1] = purchasedFreeSelection[1] + " AND " + supportedAttachments;
        }

        int categoryPurchasedStats = 0;
        int categoryFreeStats = 0;
        // No destination without a stat flag reaches loadStates, which matters because mStateUri
        // is null for those.
        if (mGetFilterStats || mMyProgress || mGetQuizStats) {
            StatsHolder purchasedStats = new StatsHolder();
            StatsHolder freeStats = new StatsHolder();

            // Load all states for all time count.
            ArrayList<FlashcardState> freeFlashcardStates = loadStates(purchasedFreeSelection[1]);
            for (FlashcardState flashcardState : freeFlashcardStates) {
                updateFilterStats(freeStats, flashcardState);

                categoryInfoHolder.allTime += flashcardState.getTimeInSeconds();
                categoryInfo.time += flashcardState.getTimeInSeconds();
            }
            // Answered items are those in a colour status. This sum is subtracted from the item
            // count below to get the unanswered total.
            categoryFreeStats = freeStats.red + freeStats.yellow + freeStats.green;
            categoryInfoHolder.allIncorrectTotal += freeStats.incorrect;
            categoryInfoHolder.allCorrectTotal += freeStats.correct;
            categoryInfoHolder.allRedTotal += freeStats.red;
            categoryInfoHolder.allYellowTotal += freeStats.yellow;
            categoryInfoHolder.allGreenTotal += freeStats.green;
            categoryInfoHolder.allSavedTotal += freeStats.saved;
            categoryInfoHolder.allSavedIncorrectTotal += freeStats.savedIncorrect;
            categoryInfoHolder.allSavedCorrectTotal += freeStats.savedCorrect;
            categoryInfoHolder.allSavedRedTotal += freeStats.savedRed;
            categoryInfoHolder.allSavedYellowTotal += freeStats.savedYellow;
            categoryInfoHolder.allSavedGreenTotal += freeStats.savedGreen;
            categoryInfo.incorrect += freeStats.incorrect;
            categoryInfo.correct += freeStats.correct;
            categoryInfo.red += freeStats.red;
            categoryInfo.yellow += freeStats.yellow;
            categoryInfo.green += freeStats.green;
            categoryInfo.saved += freeStats.saved;
            categoryInfo.savedIncorrect += freeStats.savedIncorrect;
            categoryInfo.savedCorrect += freeStats.savedCorrect;
            categoryInfo.savedRed += freeStats.savedRed;
            categoryInfo.savedYellow += freeStats.savedYellow;
            categoryInfo.savedGreen += freeStats.savedGreen;
            // The root gets the same sums, so it totals every category listed after it.
            if (rootCategoryInfo != null) {
                rootCategoryInfo.incorrect += freeStats.incorrect;
                rootCategoryInfo.correct += freeStats.correct;
                rootCategoryInfo.red += freeStats.red;
                rootCategoryInfo.yellow += freeStats.yellow;
                rootCategoryInfo.green += freeStats.green;
                rootCategoryInfo.saved += freeStats.saved;
                rootCategoryInfo.savedIncorrect += freeStats.savedIncorrect;
                rootCategoryInfo.savedCorrect += freeStats.savedCorrect;
                rootCategoryInfo.savedRed += freeStats.savedRed;
                rootCategoryInfo.savedYellow += freeStats.savedYellow;
                rootCategoryInfo.savedGreen += freeStats.savedGreen;
            }

            // The purchased-only pass runs just for filter stats. With other flags,
            // categoryPurchasedStats stays 0, and the purchased unanswered count equals the raw
            // item count.
            if (mGetFilterStats) {
                // Load all states for that purchased count.
                ArrayList<FlashcardState> purchasedFlashcardStates = loadStates(purchasedFreeSelection[0]);
                for (FlashcardState flashcardState : purchasedFlashcardStates) {
                    updateFilterStats(purchasedStats, flashcardState);
                }
                categoryPurchasedStats = purchasedStats.red + purchasedStats.yellow + purchasedStats.green;
                categoryInfoHolder.allIncorrectPurchased += purchasedStats.incorrect;
                categoryInfoHolder.allCorrectPurchased += purchasedStats.correct;
                categoryInfoHolder.allRedPurchased += purchasedStats.red;
                categoryInfoHolder.allYellowPurchased += purchasedStats.yellow;
                categoryInfoHolder.allGreenPurchased += purchasedStats.green;
                categoryInfoHolder.allSavedPurchased += purchasedStats.saved;
                categoryInfoHolder.allSavedIncorrectPurchased += purchasedStats.savedIncorrect;
                categoryInfoHolder.allSavedCorrectPurchased += purchasedStats.savedCorrect;
                categoryInfoHolder.allSavedRedPurchased += purchasedStats.savedRed;
                categoryInfoHolder.allSavedYellowPurchased += purchasedStats.savedYellow;
                categoryInfoHolder.allSavedGreenPurchased += purchasedStats.savedGreen;
                categoryInfo.incorrectPurchased += purchasedStats.incorrect;
                categoryInfo.correctPurchased += purchasedStats.correct;
                categoryInfo.redPurchased += purchasedStats.red;
                categoryInfo.yellowPurchased += purchasedStats.yellow;
                categoryInfo.greenPurchased += purchasedStats.green;
                categoryInfo.savedPurchased += purchasedStats.saved;
                if (rootCategoryInfo != null) {
                    rootCategoryInfo.incorrectPurchased += purchasedStats.incorrect;
                    rootCategoryInfo.correctPurchased += purchasedStats.correct;
                    rootCategoryInfo.redPurchased += purchasedStats.red;
                    rootCategoryInfo.yellowPurchased += purchasedStats.yellow;
                    rootCategoryInfo.greenPurchased += purchasedStats.green;
                    rootCategoryInfo.savedPurchased += purchasedStats.saved;
                }
            }
        }

        // Unanswered equals item count minus coloured states. For example, 120 items with 30 red,
        // 20 yellow and 10 green leave 60 unanswered.
        int purchasedCount = getCategoryInfo(getContext(), mModelUri, purchasedFreeSelection[0]) - categoryPurchasedStats;
        int freeCount = getCategoryInfo(getContext(), mModelUri, purchasedFreeSelection[1]) - categoryFreeStats;

        categoryInfoHolder.allUnansweredPurchased += purchasedCount;
        categoryInfoHolder.allUnansweredTotal += freeCount;
        categoryInfo.unansweredPurchased += purchasedCount;
        categoryInfo.unansweredTotal += freeCount;
        if (rootCategoryInfo != null) {
            rootCategoryInfo.unansweredPurchased += purchasedCount;
            rootCategoryInfo.unansweredTotal += freeCount;
        }
    }

    /**
     * Builds two SQL IN selections on categories.id: purchased-only and all. With topLevel and
     * root 5 purchased, and subcategories 7 (purchased) and 9 (not), the result is "categories.id
     * IN(5,7)" and "categories.id IN(5,7,9)". The root id is included only at top level.
     */
    public static String[] buildCategoryInfoSelections(@NonNull CategoryInfo rootCategoryInfo, @NonNull ArrayList<Listable> subcategoryInfos, boolean topLevel) {
        StringBuilder selectionPurchased = new StringBuilder();
        StringBuilder selectionFree = new StringBuilder();

        // If including top category in selections, prepare it.
        if (topLevel || (subcategoryInfos.size() != 0)) {
            selectionPurchased.append("categories.id");
            selectionPurchased.append(" IN(");
            selectionFree.append("categories.id");
            selectionFree.append(" IN(");
        }

        // If including top category in selections, add it.
        boolean append = false;
        if (topLevel) {
            int rootCategoryInfoId = rootCategoryInfo.getAssetAsCategory().getId();
            if (rootCategoryInfo.isPurchased()) {
                append = true;
                selectionPurchased.append(rootCategoryInfoId);
            }
            selectionFree.append(rootCategoryInfoId);
        }

        // Add in category ids selections for purchased and free categories.
        for (int index = 0; index < subcategoryInfos.size(); ++index) {
            Listable subInfo = subcategoryInfos.get(index);
            // Be sure we add a comma if there was something added before it.
            if ((index != 0) || topLevel) {
                if (append && subInfo.isPurchased()) {
                    selectionPurchased.append(",");
                }
                selectionFree.append(",");
            }
            int id = subInfo.getModel().getId();
            if (subInfo.isPurchased()) {
                selectionPurchased.append(id);
                append = true;
            }
            selectionFree.append(id);
        }

        // Complete the ids payload.
        if (topLevel || (subcategoryInfos.size() != 0)) {
            selectionPurchased.append(")");
            selectionFree.append(")");
        }

        return new String[]
                {selectionPurchased.toString(), selectionFree.toString()};
    }

    /**
     * Returns the count(*) of modelUri rows matching selection. It returns 0 when the URI is null,
     * the query returns no cursor, or the cursor has no first row.
     */
    public static int getCategoryInfo(@NonNull Context context, @NonNull Uri modelUri, @Nullable String selection) {
        int total = 0;

        if (modelUri != null) {
            Cursor cursor = context.getContentResolver().query(modelUri, new String[]{"count(*) AS count"}, selection, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    total = cursor.getInt(0);
                }
                cursor.close();
            }
        }

        return total;
    }

    /**
     * Reads every mStateUri row matching selection into a FlashcardState. An empty or null
     * selection returns an empty list without querying.
     */
    private ArrayList<FlashcardState> loadStates(String selection) {
        ArrayList<FlashcardState> flashcardStates = new ArrayList<>();

        if (!TextUtils.isEmpty(selection)) {
            Context context = getContext();
            Cursor cursor = context.getContentResolver().query(mStateUri, null, selection, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    flashcardStates.add(new FlashcardState(cursor));
                }
                cursor.close();
            }
        }

        return flashcardStates;
    }

    /**
     * Creates the empty holder and loads the status constants. It then maps the navigation
     * destination to the model and state URIs and the stat flags that every later step reads.
     */
    private CategoryInfoHolder setup() {
        Debug.v();

        Context context = getContext();

        CategoryInfoHolder categoryInfoHolder = new CategoryInfoHolder();

        // Get statuses.
        mFlashcardStatus = FlashcardStatus.getInstance(context);
        mCategoryStatus = CategoryStatus.getInstance(context);

        if (mNavigationItemAsset != null) {
            switch (mNavigationItemAsset.getNavigationDestination()) {
                // Progress breaks out of the switch into the flashcard setup after it, so it gets
                // both mMyProgress and mGetFilterStats.
                case "progress":
                    mMyProgress = true;
                    break;
                case "flashcard_categories":
                case "flashcards":
                case "term_categories":
                case "terminology":
                    break;
                case "internal_quiz_review":
                case "internal_user_certification_review":
                    mSingleCategory = true;
                    // Continues with the quiz setup.
                case "quiz_categories":
                case "quizzes":
                    mStateUri = mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS;
                    mGetQuizStats = true;
                    return categoryInfoHolder;
                case "mnemonic_categories":
                case "mnemonics":
                    mModelUri = DatabaseContract.CategoriesMnemonics.CONTENT_URI;
                    mStateUri = null;
                    return categoryInfoHolder;
                case "web_page_categories":
                case "web_pages":
                    mModelUri = DatabaseContract.CategoriesWebPages.CONTENT_URI;
                    mStateUri = null;
                    return categoryInfoHolder;
                case "attachment_categories":
                    mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS;
                    mStateUri = null;
                    return categoryInfoHolder;
                case "interal_search_reference_topics":
                case "topic_categories":
                case "topics":
                    mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS;
                    mStateUri = null;
                    return categoryInfoHolder;
                // Unrecognised destinations leave both URIs null and every flag off, so only item
                // counts of 0 are added.
                default:
                    return categoryInfoHolder;
            }
            // Progress, flashcards and terminology use the flashcard filter stats.
            mStateUri = mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS;
            mGetFilterStats = true;
        }

        return categoryInfoHolder;
    }

    /**
     * Adds one flashcard state to flashcardStats. A state counts toward at most one colour and at
     * most one of correct or incorrect, and bookmarked states also count toward saved and the
     * matching saved buckets. A status outside red, yellow and green, or a null correctness, adds
     * nothing to those counts.
     */
    private void updateFilterStats(StatsHolder flashcardStats, FlashcardState flashcardState) {
        if (flashcardState.getBookmarked()) {
            flashcardStats.saved++;
        }

        if (flashcardState.getFlashcardStatusId() == mFlashcardStatus.red) {
            flashcardStats.red++;
            if (flashcardState.getBookmarked()) {
                flashcardStats.savedRed++;
            }
        } else if (flashcardState.getFlashcardStatusId() == mFlashcardStatus.yellow) {
            flashcardStats.yellow++;
            if (flashcardState.getBookmarked()) {
                flashcardStats.savedYellow++;
            }
        } else if (flashcardState.getFlashcardStatusId() == mFlashcardStatus.green) {
            flashcardStats.green++;
            if (flashcardState.getBookmarked()) {
                flashcardStats.savedGreen++;
            }
        }

        Boolean correct = flashcardState.getCorrect();
        if (correct != null) {
            if (correct) {
                flashcardStats.correct++;
                if (flashcardState.getBookmarked()) {
                    flashcardStats.savedCorrect++;
                }
            } else {
                flashcardStats.incorrect++;
                if (flashcardState.getBookmarked()) {
                    flashcardStats.savedIncorrect++;
                }
            }
        }
    }

    /**
     * Per-call tallies filled by updateFilterStats, then added into the holder, category and root.
     */
    private class StatsHolder {
        int incorrect = 0;
        int correct = 0;
        int red = 0;
        int yellow = 0;
        int green = 0;
        int saved = 0;
        int savedIncorrect = 0;
        int savedCorrect = 0;
        int savedRed = 0;
        int savedYellow = 0;
        int savedGreen = 0;
    }

}
