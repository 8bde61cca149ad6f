/*
 * Represents a mnemonic with a title, text, raw content, image list and titled subtopics. It is
 * built either empty or from a cursor row, often a full-text-search row read through
 * PROJECTION_FTS. The subtopics are attached later through setMnemonicSubtopics. The mnemonic
 * serves as its own Listable row, with a purchased flag set from outside.
 */
package com.qualadex.android.model;

import android.database.Cursor;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * A memory aid in a category: a numbered title, its text, images and titled sub-topics. It is
 * its own list row.
 */
@Api(path = "mnemonics")
public class MnemonicAsset extends BaseAsset implements Listable {

    /**
     * The platform uses this field to rebuild a mnemonic from a parcel.
     */
    public static final Creator<MnemonicAsset> CREATOR = new AssetCreator<>(MnemonicAsset.class);

    /** The columns of a DatabaseContract.MnemonicsFts query that this class reads. */
    public static final String[] PROJECTION_FTS = {
            "mnemonics.id AS id",
            "mnemonics.category_id AS category_id",
            "mnemonics.number AS number",
            "mnemonics.title AS title",
            "mnemonics.text AS text",
            "mnemonics.raw_content AS raw_content",
            "mnemonics.images AS images"};

    private int mCategoryId;
    private String mTitle;
    private String mText;
    private String mRawContent;
    /**
     * Starts as an empty list, so a mnemonic with no images yields an empty list rather than null,
     * unless a later fill replaces it.
     */
    private ArrayList<String> mImages = new ArrayList<>();
    /**
     * Starts empty and stays so until setMnemonicSubtopics attaches the loaded subtopics.
     */
    private ArrayList<MnemonicSubtopicAsset> mMnemonicSubtopics = new ArrayList<>();
    private boolean mPurchased;

    public MnemonicAsset() {
    }

    /**
     * Fills fields from the row the cursor currently points at; the caller must move the cursor to
     * a row first.
     */
    public MnemonicAsset(Cursor cursor) {
        AssetFactory.fillFromCursor(this, cursor);
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getRawContent() {
        return mRawContent;
    }

    public ArrayList<String> getImages() {
        return mImages;
    }

    /**
     * Returns the live list; changes by callers alter this mnemonic.
     */
    public ArrayList<MnemonicSubtopicAsset> getMnemonicSubtopics() {
        return mMnemonicSubtopics;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setMnemonicSubtopics(ArrayList<MnemonicSubtopicAsset> mnemonicSubtopics) {
        mMnemonicSubtopics = mnemonicSubtopics;
    }

    @Override
    public MnemonicAsset getModel() {
        return this;
    }

    @Override
    public boolean isPurchased() {
        return mPurchased;
    }

    @Override
    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }
}
