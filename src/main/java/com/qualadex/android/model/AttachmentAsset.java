package com.qualadex.android.model;

import com.google.gson.JsonObject;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.annotation.Api;

/**
 * A media item (audio, video or a 3-D anatomy model). content_meta holds the duration of audio
 * and video, and the model data of a 3-D item.
 */
@Api(path = "attachments")
public class AttachmentAsset extends BaseAsset {

    public static final Creator<AttachmentAsset> CREATOR = new AssetCreator<>(AttachmentAsset.class);

    private String mName;
    private String mUrl;
    private String mSmallImageUrl;
    private String mContentContentType;
    private JsonObject mContentMeta;

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getSmallImageUrl() {
        return mSmallImageUrl;
    }

    public String getContentContentType() {
        return mContentContentType;
    }

    public JsonObject getContentMeta() {
        return mContentMeta;
    }

    public HumankitData getContentMetaAsHumankit() {
        return mContentMeta == null ? null : AssetFactory.fromJson(mContentMeta.toString(), HumankitData.class);
    }
}
