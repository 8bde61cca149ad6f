package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * A category of content, possibly inside a parent category, of one category type. The
 * category_state_* columns come from joining the user's category state.
 */
@Api(path = "categories")
public class CategoryAsset extends BaseAsset {

    public static final Creator<CategoryAsset> CREATOR = new AssetCreator<>(CategoryAsset.class);

    public int category_state_longest_streak;
    public int category_state_status_id;
    public int category_state_number;

    private String mName;
    private int mCategoryTypeId;
    private String mSmallImageUrl;
    private CategoryState mCategoryState;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getCategoryTypeId() {
        return mCategoryTypeId;
    }

    public String getSmallImageUrl() {
        return mSmallImageUrl;
    }

    public CategoryState getCategoryState() {
        return mCategoryState;
    }

    public void setCategoryState(CategoryState categoryState) {
        mCategoryState = categoryState;
    }
}
