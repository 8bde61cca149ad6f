package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * An HTML page in a category.
 */
@Api(path = "web_pages")
public class WebPageAsset extends BaseAsset {

    public static final Creator<WebPageAsset> CREATOR = new AssetCreator<>(WebPageAsset.class);

    private String mTitle;
    private String mContent;

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }
}
