/*
 * Loads one topic by id and fills in what a topic screen shows: its primary and content
 * associations, its subtopics with their own content associations, and the id and name of the
 * category passed in, whose id is also copied onto each subtopic.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.TopicAsset;

public class TopicLoader extends AsyncTaskLoader<TopicAsset> {

    private int mTopicId;
    private int mCategoryId;

    public TopicLoader(@NonNull Context context, int topicId, int categoryId) {
        super(context);

        mTopicId = topicId;
        mCategoryId = categoryId;

        Debug.v("topicId: %d, categoryId: %d", mTopicId, mCategoryId);
    }

    @Override
    public TopicAsset loadInBackground() {
        Debug.v();

        Context context = getContext();

        TopicAsset topicAsset = AssetHelper.loadTopicAsset(context, mTopicId);
        // An unknown topic id yields null, and no associations or category are loaded.
        if (topicAsset != null) {
            // Load Primary AssetAssociables
            topicAsset.setAssetAssociablePrimary(AssetHelper.loadTopicAssetAssociationsPrimary(context, mTopicId));

            // Load Content AssetAssociables
            topicAsset.setAssetAssociables(AssetHelper.loadTopicAssetAssociationsContent(context, mTopicId));

            // Load Subtopics
            topicAsset.setSubTopics(AssetHelper.loadTopicAssetSubtopics(context, mTopicId));

            // Load SubTopic's AssetAssociables
            for (TopicAsset subTopic : topicAsset.getSubTopics()) {
                subTopic.setAssetAssociables(AssetHelper.loadTopicAssetAssociationsContent(context, subTopic.getId()));
            }

            // The category comes from the constructor's categoryId, not from the topic; if it is
            // not found, category id and name stay unset on the topic and its subtopics.
            CategoryAsset category = AssetHelper.loadCategory(context.getContentResolver(), mCategoryId, false, false);
            if (category != null) {
                int categoryId = category.getId();

                topicAsset.setCategoryId(categoryId);
                topicAsset.setCategoryName(category.getName());

                for (TopicAsset subTopic : topicAsset.getSubTopics()) {
                    subTopic.setCategoryId(categoryId);
                }
            }
        }

        Debug.v("topic: %s", topicAsset);

        return topicAsset;
    }
}
