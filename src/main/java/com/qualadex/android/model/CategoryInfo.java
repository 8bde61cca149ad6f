/*
 * Carries one category row for list screens: the CategoryAsset model, a purchased flag, a
 * selection flag, sub-rows and public counters that callers fill in. getModel and
 * getAssetAsCategory return the same model. The copy constructor keeps the row's identity and
 * structure but not its tallies, and it shares the subcategory list with the original.
 */
package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * A list row for one category with its sub-categories and the tallies the category screens
 * show: quiz counts, flashcard colours and results (all, saved, and in owned categories) and the
 * unanswered counts.
 */
public class CategoryInfo implements Listable {

    public boolean hasSubCategories;
    public boolean selected;
    public ArrayList<Listable> subcategoryInfos = new ArrayList<>();
    public int longestStreak;

    public int quizTotal;
    public int quizFreeTotal;
    public int time;
    public int incorrect;
    public int correct;
    public int red;
    public int yellow;
    public int green;
    public int saved;
    public int savedIncorrect;
    public int savedCorrect;
    public int savedRed;
    public int savedYellow;
    public int savedGreen;
    public int incorrectPurchased;
    public int correctPurchased;
    public int redPurchased;
    public int yellowPurchased;
    public int greenPurchased;
    public int savedPurchased;
    public int unansweredPurchased;
    public int unansweredTotal;

    private CategoryAsset mModel;
    private boolean mPurchased;

    /**
     * Builds a row with no model; toString then prints null in place of the id and name.
     */
    public CategoryInfo() {
    }

    public CategoryInfo(CategoryAsset categoryAsset) {
        mModel = categoryAsset;
    }

    /**
     * The same category row; its tallies start at 0.
     */
    CategoryInfo(CategoryInfo categoryInfo) {
        mModel = categoryInfo.mModel;
        mPurchased = categoryInfo.mPurchased;
        hasSubCategories = categoryInfo.hasSubCategories;
        selected = categoryInfo.selected;
        // The list itself is shared rather than copied, so a sub-row added through either copy
        // appears in both.
        subcategoryInfos = categoryInfo.subcategoryInfos;
        longestStreak = categoryInfo.longestStreak;
    }

    @Override
    public CategoryAsset getModel() {
        return mModel;
    }

    public void setModel(CategoryAsset categoryAsset) {
        mModel = categoryAsset;
    }

    public CategoryAsset getAssetAsCategory() {
        return mModel;
    }

    @Override
    public boolean isPurchased() {
        return mPurchased;
    }

    @Override
    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }

    @Override
    public String toString() {
        // Guards against a null model, printing CategoryInfo(null); otherwise it prints something
        // like CategoryInfo(5, Name).
        return "CategoryInfo(" + (mModel == null ? null : mModel.getId() + ", " + mModel.getName()) + ")";
    }
}
