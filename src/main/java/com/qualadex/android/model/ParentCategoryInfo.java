package com.qualadex.android.model;

/**
 * Marks the parent-category row on top of a category list; the loaders sum its children's
 * tallies into it.
 */
public class ParentCategoryInfo extends CategoryInfo {

    public ParentCategoryInfo(CategoryInfo categoryInfo) {
        super(categoryInfo);
    }
}
