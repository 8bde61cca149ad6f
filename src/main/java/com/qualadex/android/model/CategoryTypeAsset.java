package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * A kind of category (flashcard decks, topics, mnemonics, media...); navigation items name
 * it by id.
 */
@Api(path = "category_types")
public class CategoryTypeAsset extends BaseAsset {

    public static final Creator<CategoryTypeAsset> CREATOR = new AssetCreator<>(CategoryTypeAsset.class);
}
