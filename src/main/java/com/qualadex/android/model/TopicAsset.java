package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;
import java.util.ArrayList;

/**
 * A reference topic: a page of content in categories, with sub-topics and associated assets.
 * It is its own list model.
 */
@Api(path = "topics")
public class TopicAsset extends BaseAsset implements Syncable, SyncableInfo {

    public static final Creator<TopicAsset> CREATOR = new AssetCreator<>(TopicAsset.class);

    private String mTitle;
    private String mContent;
    private String mTopicType;
    private String mStatus;
    private int mCategoryId;
    private String mCategoryName;
    private boolean mPurchased;
    private AssetAssociable mAssetAssociablePrimary;
    private ArrayList<AssetAssociable> mAssetAssociables;
    private ArrayList<TopicAsset> mSubTopics;

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public String getTopicType() {
        return mTopicType;
    }

    public String getStatus() {
        return mStatus;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName) {
        mCategoryName = categoryName;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }

    public AssetAssociable getAssetAssociablePrimary() {
        return mAssetAssociablePrimary;
    }

    public void setAssetAssociablePrimary(AssetAssociable assetAssociablePrimary) {
        mAssetAssociablePrimary = assetAssociablePrimary;
    }

    public ArrayList<AssetAssociable> getAssetAssociables() {
        return mAssetAssociables;
    }

    public void setAssetAssociables(ArrayList<AssetAssociable> assetAssociables) {
        mAssetAssociables = assetAssociables;
    }

    public ArrayList<TopicAsset> getSubTopics() {
        return mSubTopics;
    }

    public void setSubTopics(ArrayList<TopicAsset> subTopics) {
        mSubTopics = subTopics;
    }

    @Override
    public String getType() {
        return "topic";
    }

    @Override
    public TopicAsset getModel() {
        return this;
    }
}
