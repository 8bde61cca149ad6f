package com.qualadex.android.model;

/**
 * The 3-D model an attachment shows, read from its content_meta.
 */
public class HumankitData {

    private String mContentId;
    private String mContentTitle;
    private String mContentThumbnailUrl;

    public String getContentId() {
        return mContentId;
    }

    public String getContentTitle() {
        return mContentTitle;
    }

    public String getContentThumbnailUrl() {
        return mContentThumbnailUrl;
    }
}
