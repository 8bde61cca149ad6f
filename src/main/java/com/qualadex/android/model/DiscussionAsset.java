package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * A comment on a flashcard, read from the product's API. The path is "5" for top-level
 * discussion 5 and "5.9" for reply 9 to it.
 */
@Api(path = "discussions")
public class DiscussionAsset extends BaseAsset {

    public static final Creator<DiscussionAsset> CREATOR = new AssetCreator<>(DiscussionAsset.class);

    public boolean isTopLevel;
    public ArrayList<DiscussionAsset> replies = new ArrayList<>();

    private String mPath;

    public String getPath() {
        return mPath;
    }
}
