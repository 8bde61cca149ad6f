package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * A link from an asset (a topic, a mnemonic) to another asset shown with it; "primary" links
 * lead the page, "content" links follow it.
 */
@Api(path = "asset_associations")
public class AssetAssociable extends BaseAsset {

    public static final Creator<AssetAssociable> CREATOR = new AssetCreator<>(AssetAssociable.class);

    private String mAssociableType;
    private int mAssociableId;
    private String mTitle;

    /** The linked asset's type ("flashcard", "attachment", "web_page", "topic"). */
    public String getAssociableType() {
        return mAssociableType;
    }

    public int getAssociableId() {
        return mAssociableId;
    }

    public String getTitle() {
        return mTitle;
    }
}
