package com.qualadex.android.model;

/**
 * A section header inside a category list (e.g. owned against locked categories); it has no
 * category of its own, only a title.
 */
public class CategoriesSection extends CategoryInfo {

    private String mTitle;

    public CategoriesSection(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
