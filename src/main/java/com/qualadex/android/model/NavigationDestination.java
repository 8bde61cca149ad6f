/*
 * Sorts navigation destination strings into feature groups. isSupported checks the set of
 * destinations that can be shown. The is* checks test membership in a small fixed list for each
 * feature. The groups overlap: "custom_quiz" counts as both flashcard and user quiz, and each
 * reference-search destination also counts as monograph or topic. Callers therefore get the same
 * answer for a group whichever destination inside it they hold. A null destination returns false
 * from every method, because neither the set nor the lists contain null.
 */
package com.qualadex.android.model;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Groups the navigation destination strings by the content they open. The spellings are the
 * code's own, "interal_search_reference_topics" included.
 */
public class NavigationDestination {

    /** Every destination FragmentFactory routes to a screen. */
    private static final HashSet<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "home", "home_reference", "navigation_group", "messages", "internal_carnival_message", "progress",
            "flashcards", "flashcard_categories", "terminology", "term_categories", "term",
            "quizzes", "quiz_categories", "internal_quiz_review", "custom_quiz",
            "certifications", "user_certifications", "internal_user_certification", "internal_user_certification_review",
            "mnemonics", "mnemonic_categories", "internal_mnemonic_viewpager", "web_pages", "web_page_categories",
            "attachment", "attachments", "attachment_categories", "topic", "topics", "topic_categories",
            "monograph", "monographs", "monograph_category", "monograph_categories", "bookmarks",
            "internal_search_reference_monographs", "interal_search_reference_topics", "internal_search_tabs", "search",
            "exam_strategy", "study_strategy", "upgrade", "upgrade_subscription", "purchase_order",
            "grad_status", "grad_date", "exam_date", "login", "internal_landing", "about", "apps_for_you", "learn_more"));

    /**
     * Exact, case-sensitive match against SUPPORTED, so "Home" or " home" is unsupported.
     */
    public static boolean isSupported(String destination) {
        return SUPPORTED.contains(destination);
    }

    /** Tabs host every supported screen in the pager except those that open on their own. */
    public static boolean isNavigationItemSupportedInsideTab(String destination) {
        // Example: "mnemonics" gives true; "upgrade" is supported but is an upgrade destination,
        // so false; "search" gives false; an unknown "foo" fails the first test.
        return isSupported(destination) && !isUpgradeDestination(destination) && !"search".equals(destination);
    }

    public static boolean isUpgradeDestination(String destination) {
        // The three purchase-flow destinations; isNavigationItemSupportedInsideTab keeps them out
        // of tabs.
        return is(destination, "upgrade", "upgrade_subscription", "purchase_order");
    }

    public static boolean isFlashcard(String destination) {
        // Quizzes, custom quizzes and certification screens count as flashcard destinations too,
        // since all of them show flashcards.
        return is(destination, "flashcards", "flashcard_categories", "quizzes", "quiz_categories", "internal_quiz_review",
                "custom_quiz", "internal_user_certification", "internal_user_certification_review");
    }

    public static boolean isTerminology(String destination) {
        return is(destination, "terminology", "term_categories", "term");
    }

    public static boolean isUserQuiz(String destination) {
        return is(destination, "custom_quiz");
    }

    public static boolean isMnemonic(String destination) {
        return is(destination, "mnemonics", "mnemonic_categories", "internal_mnemonic_viewpager");
    }

    public static boolean isWebPage(String destination) {
        return is(destination, "web_pages", "web_page_categories");
    }

    public static boolean isTopic(String destination) {
        // Includes the reference topic search (spelled as in SUPPORTED), so it also passes
        // isReferenceSearch.
        return is(destination, "topic", "topics", "topic_categories", "interal_search_reference_topics");
    }

    public static boolean isAttachment(String destination) {
        return is(destination, "attachment", "attachments", "attachment_categories");
    }

    public static boolean isMonograph(String destination) {
        // Includes the reference monograph search, so a check for monograph matches the search
        // screen as well.
        return is(destination, "monograph", "monographs", "monograph_category", "monograph_categories",
                "internal_search_reference_monographs");
    }

    public static boolean isReferenceSearch(String destination) {
        return is(destination, "internal_search_reference_monographs", "interal_search_reference_topics");
    }

    public static boolean isExamStrategy(String destination) {
        return is(destination, "exam_strategy");
    }

    public static boolean isStudyStrategy(String destination) {
        return is(destination, "study_strategy");
    }

    /**
     * Builds a list from the varargs on each call and matches with equals, so a null destination
     * never matches.
     */
    private static boolean is(String destination, String... destinations) {
        return Arrays.asList(destinations).contains(destination);
    }
}
