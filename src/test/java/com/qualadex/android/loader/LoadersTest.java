/*
 * Calls each loader's loadInBackground directly on the test thread against the seed database and
 * checks the result. The results cover category trees with progress counts, topic and drug-name
 * lists with ownership, bookmarks, home sections, a topic page and a custom quiz review. setUp
 * calls App.destroy and FlashcardStatus.destroy before every test. names flattens mixed listables
 * into strings, so a whole list is checked in one comparison.
 */
package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qualadex.android.model.App;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.MonographDrugNameInfo;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Each loader job on the shipped seed content, run as the screens run it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        App.destroy();
        FlashcardStatus.destroy();
    }

    /**
     * Sets only the destination and the resource id. The item's id stays at its default unless the
     * test sets it, as the quiz test does.
     */
    private static NavigationItemAsset item(String destination, int resourceId) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        return item;
    }

    /** Rows as "name" (owned), "-name" (locked) or "[section]". */
    private static List<String> names(List<Listable> listables) {
        List<String> names = new ArrayList<>();
        for (Listable listable : listables) {
            if (listable instanceof CategoriesSection) {
                names.add("[" + ((CategoriesSection) listable).getTitle() + "]");
            } else {
                String name = listable instanceof CategoryInfo ? ((CategoryInfo) listable).getAssetAsCategory().getName()
                        : listable instanceof TopicAsset ? ((TopicAsset) listable).getTitle() : ((MonographDrugNameInfo) listable).name;
                names.add((listable.isPurchased() ? "" : "-") + name);
            }
        }
        return names;
    }

    @Test
    public void flashcardCategoriesCountTheUsersProgressAndSectionLockedDecks() {
        CategoryInfoHolder holder = new CategoriesLoader(mContext, item("flashcard_categories", 1), false).loadInBackground();

        // The locked Pharmacology comes after a section row titled Premium Monthly, while the
        // owned categories come first.
        assertEquals("[Cardiology, Coming Soon, [Premium Monthly], -Pharmacology]", names(holder.categoryInfoList).toString());
        CategoryInfo cardiology = (CategoryInfo) holder.categoryInfoList.get(0);
        // Flashcards 1-5 sit in Cardiology and its two subcategories; 1 is green, 2 red, 3 yellow.
        assertEquals(2, cardiology.subcategoryInfos.size());
        assertEquals(1, cardiology.green);
        assertEquals(1, cardiology.red);
        assertEquals(1, cardiology.yellow);
        assertEquals(2, cardiology.saved);
        assertEquals(2, cardiology.unansweredTotal);
        assertEquals(95, cardiology.time);
        // The locked deck's card counts in the totals only.
        assertEquals(3, holder.allUnansweredTotal);
        assertEquals(2, holder.allUnansweredPurchased);
    }

    @Test
    public void quizCategoriesCountCompletedQuizzes() {
        CategoryInfoHolder holder = new CategoriesLoader(mContext, item("quiz_categories", 3), false).loadInBackground();

        // Two quizzes are counted and one of them is completed.
        assertEquals(2, holder.quizTotal);
        assertEquals(1, holder.quizCompleted);
    }

    @Test
    public void topicsBrowseByCategoryTypeAndSearchByTitle() {
        assertEquals("[Hand Hygiene, Vital Signs, -Drug Interactions, Fall Prevention]",
                names(new TopicsLoader(mContext, item("topic_categories", 5), null).loadInBackground()).toString());
        // The query "sign" matches "Vital Signs" only.
        assertEquals("[Vital Signs]", names(new TopicsLoader(mContext, item("topic_categories", 5), "sign").loadInBackground()).toString());
    }

    @Test
    public void monographsListDrugNamesAtoZAndBookmarksMixTopics() {
        // All drug names are listed A-Z, and the names of the unowned monograph are marked locked.
        assertEquals("[-Amoxicillin, -Amoxil, Lisinopril, Lopressor, Metoprolol, Prinivil, Zestril]",
                names(new MonographsLoader(mContext, item("monographs", 8), null).loadInBackground()).toString());
        // The monograph_category destination on resource 80 narrows the list to the five names in
        // that category.
        assertEquals("[Lisinopril, Lopressor, Metoprolol, Prinivil, Zestril]",
                names(new MonographsLoader(mContext, item("monograph_category", 80), null).loadInBackground()).toString());
        // The bookmarks mix row types: the second is a TopicAsset, so names could not be used on
        // this list.
        List<Listable> bookmarks = new MonographsLoader(mContext, item("bookmarks", 0), null).loadInBackground();
        assertEquals(2, bookmarks.size());
        assertEquals("Vital Signs", ((TopicAsset) bookmarks.get(1)).getTitle());
    }

    @Test
    public void crossSellsAndTheQuizBuilderTree() {
        assertEquals(2, new CrossSellsLoader(mContext).loadInBackground().size());

        // The quiz builder shows the same top-level rows as the flashcard categories list, with
        // Cardiology's two subcategories nested in order.
        ArrayList<Listable> tree = new CustomQuizBuilderLoader(mContext, item("custom_quiz", 0)).loadInBackground();
        assertEquals("[Cardiology, Coming Soon, [Premium Monthly], -Pharmacology]", names(tree).toString());
        assertEquals("[Heart Failure, Arrhythmias]", names(((CategoryInfo) tree.get(0)).subcategoryInfos).toString());
    }

    @Test
    public void homeLoadsItsSectionsWithOwnershipAndRefreshesOnlyOnChange() {
        // The first load reports refreshViews true. A second load on the same loader, with nothing
        // changed, reports false.
        HomeLoader loader = new HomeLoader(mContext, new ArrayList<>());
        HomeLoader.Data data = loader.loadInBackground();

        assertTrue(data.refreshViews);
        assertEquals(11, data.navigationItemAssets.size());
        assertEquals("Study More", data.navigationItemAssets.get(0).getName());
        // The deep-dive deck is only in the paid plans; progress is always the user's own.
        assertFalse(data.navigationItemAssets.get(9).isPurchased());
        assertTrue(data.navigationItemAssets.get(7).isPurchased());
        assertFalse(loader.loadInBackground().refreshViews);
    }

    @Test
    public void topicPageLoadsSubtopicsAndAssociatedAssets() {
        // Loads topic 2 and checks its primary associable, its category name, and its subtopics,
        // the second of which has category id 50.
        TopicAsset topic = new TopicLoader(mContext, 2, 50).loadInBackground();

        assertEquals("attachment", topic.getAssetAssociablePrimary().getAssociableType());
        assertEquals(1, topic.getAssetAssociables().size());
        assertEquals("Fundamentals", topic.getCategoryName());
        assertEquals("Pulse", topic.getSubTopics().get(0).getTitle());
        assertEquals(1, topic.getSubTopics().get(0).getAssetAssociables().size());
        assertEquals(50, topic.getSubTopics().get(1).getCategoryId());
    }

    @Test
    public void customQuizReviewTotalsItsCardsAndAQuizCardLoadsByTheQuizId() {
        NavigationItemAsset quiz = item("custom_quiz", 0);
        // Giving the quiz id 1 makes the review load that quiz's three cards.
        quiz.setId(1);
        CustomQuizReviewLoader.LoaderData review = new CustomQuizReviewLoader(mContext, quiz).loadInBackground();

        // Cards 1 and 3 were answered right in 30 and 20 seconds; card 5 never.
        assertEquals(3, review.flashcardAssets.size());
        // Two right answers and one wrong one are counted, and time is 30 + 20 = 50 seconds.
        assertEquals(2, review.categoryInfoHolder.allCorrectTotal);
        assertEquals(1, review.categoryInfoHolder.allIncorrectTotal);
        assertEquals(50, review.categoryInfoHolder.allTime);
        assertEquals(3, ((CategoryInfo) review.categoryInfoHolder.categoryInfoList.get(0)).longestStreak);

        // For a user quiz the category id given is the quiz id.
        assertEquals(12, new FlashcardAssetLoader(mContext, quiz, 5, 1, false).loadInBackground().getCategoryId());
    }
}
