/*
 * Holds one titled part of a mnemonic with its raw content, both read-only once filled.
 * MnemonicAsset holds these parts in its subtopic list.
 */
package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * One titled part of a mnemonic.
 */
@Api(path = "mnemonic_subtopics")
public class MnemonicSubtopicAsset extends BaseAsset {

    /**
     * Rebuilds a subtopic from a parcel.
     */
    public static final Creator<MnemonicSubtopicAsset> CREATOR = new AssetCreator<>(MnemonicSubtopicAsset.class);

    private String mTitle;
    private String mRawContent;

    public String getTitle() {
        return mTitle;
    }

    public String getRawContent() {
        return mRawContent;
    }
}
