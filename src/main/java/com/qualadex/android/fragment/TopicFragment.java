/*
 * Shows one topic page. Either factory stores page arguments; the single-topic factory builds a
 * bare topic from the navigation item's resource id and extra int. onActivityCreated starts loader
 * 140 and forces it. A non-null result replaces mAsset and draws the page: the title, the content
 * with each subtopic under its heading, and the linked content's titles as the detail line.
 * updateView ignores every other type, so nothing is drawn before the topic loads.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.qualadex.android.Debug;
import com.qualadex.android.loader.TopicLoader;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

/**
 * A topic page: the topic (TopicLoader) with its content, its subtopics under their titles, and
 * the titles of the content linked to it.
 */
public class TopicFragment extends AssetPageFragment {

    /**
     * onCreateLoader, onLoadFinished and updateView all match on this id.
     */
    public static final int LOADER_TOPIC = 140;

    public static TopicFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull TopicAsset topic,
                                            int index, boolean hasPrevious, boolean hasNext) {
        Debug.v("topic: %s, index: %d", topic, index);
        TopicFragment fragment = new TopicFragment();
        fragment.setArguments(pageArguments(navigationItemAsset, topic, index, hasPrevious, hasNext));
        return fragment;
    }

    /**
     * The single topic of a "topic" item: resource id = topic id, extra int = category id.
     */
    public static TopicFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        TopicAsset topic = new TopicAsset();
        topic.setId(navigationItemAsset.getResourceId());
        topic.setCategoryId(navigationItemAsset.getExtraInt());
        // Index 0 with no previous or next page makes this a single page.
        return newInstance(navigationItemAsset, topic, 0, false, false);
    }

    @Override
    public String getToolbarTitle() {
        // Lists and search results name a single topic by the extra string, navigation items by their name.
        return TextUtils.isEmpty(mNavigationItemAsset.getExtraString()) ? super.getToolbarTitle() : mNavigationItemAsset.getExtraString();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // TopicLoader does not start itself.
        mLoaderManager.initLoader(LOADER_TOPIC, null, this).forceLoad();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id != LOADER_TOPIC) {
            return super.onCreateLoader(id, args);
        }
        // The topic is loaded by the id and category id from the arguments.
        return new TopicLoader(mContext, mAsset.getId(), ((TopicAsset) mAsset).getCategoryId());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() != LOADER_TOPIC) {
            super.onLoadFinished(loader, data);
            return;
        }
        // A null result draws nothing, so the page stays empty.
        if (data != null) {
            mAsset = (TopicAsset) data;
            updateView(LOADER_TOPIC);
        }
    }

    @Override
    public void updateView(int type) {
        Debug.v("type: %d", type);
        // Other types are ignored, because the page needs the loaded topic.
        if (type != LOADER_TOPIC) {
            return;
        }
        TopicAsset topic = (TopicAsset) mAsset;
        mTitleView.setText(topic.getTitle());
        // Null content counts as empty, so the body can start straight with the first subtopic
        // heading.
        StringBuilder html = new StringBuilder(topic.getContent() == null ? "" : topic.getContent());
        // For example, content "A" with subtopic X (content "x") and subtopic Y (null content)
        // gives A<h3>X</h3>x<h3>Y</h3>.
        for (TopicAsset subTopic : topic.getSubTopics()) {
            html.append("<h3>").append(subTopic.getTitle()).append("</h3>");
            html.append(subTopic.getContent() == null ? "" : subTopic.getContent());
        }
        setHtml(mTextView, html.toString());
        ArrayList<String> titles = new ArrayList<>();
        for (AssetAssociable associable : topic.getAssetAssociables()) {
            // Linked items without a title are skipped.
            if (associable.getTitle() != null) {
                titles.add(associable.getTitle());
            }
        }
        // Titles are shown one per line; when there are none, the detail line is cleared.
        setSubtext(titles.isEmpty() ? null : TextUtils.join("\n", titles));
    }
}
