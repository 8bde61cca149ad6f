/*
 * Bundles the rows of a category screen with screen-wide counters. Every counter is a plain public
 * int that starts at 0 and is filled by callers, and the row list starts empty.
 */
package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * The rows of a category screen and the totals over all of them.
 */
public class CategoryInfoHolder {

    /**
     * Typed as Listable, so section headers such as CategoriesSection and category rows can share
     * one list.
     */
    public ArrayList<Listable> categoryInfoList = new ArrayList<>();

    public int quizTotal;
    public int quizCompleted;
    public int allTime;
    public int allIncorrectTotal;
    public int allCorrectTotal;
    public int allRedTotal;
    public int allYellowTotal;
    public int allGreenTotal;
    public int allSavedTotal;
    public int allSavedIncorrectTotal;
    public int allSavedCorrectTotal;
    public int allSavedRedTotal;
    public int allSavedYellowTotal;
    public int allSavedGreenTotal;
    public int allIncorrectPurchased;
    public int allCorrectPurchased;
    public int allRedPurchased;
    public int allYellowPurchased;
    public int allGreenPurchased;
    public int allSavedPurchased;
    public int allSavedIncorrectPurchased;
    public int allSavedCorrectPurchased;
    public int allSavedRedPurchased;
    public int allSavedYellowPurchased;
    public int allSavedGreenPurchased;
    public int allUnansweredPurchased;
    public int allUnansweredTotal;
}
