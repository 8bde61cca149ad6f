/*
 * Fetches the discussion entries for one flashcard from the network API and groups them into
 * top-level entries, each holding its replies. loadInBackground builds the request from the Api
 * annotation path on DiscussionAsset, the flashcard id and the active user's asset. It runs the
 * request synchronously and passes the response to createDiscussionData, which also caches the
 * list in mDiscussionAssets. onStartLoading only forces a request while nothing has been cached.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads all of the discussion, and its replies, assets for a given {@link FlashcardAsset}
 */
public class DiscussionLoader extends AsyncTaskLoader<ArrayList<DiscussionAsset>> {
    private FlashcardAsset mFlashcardAsset;

    private ArrayList<DiscussionAsset> mDiscussionAssets;

    public DiscussionLoader(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset) {
        super(context);

        Debug.v();

        mFlashcardAsset = flashcardAsset;
    }

    @NonNull
    private ArrayList<DiscussionAsset> createDiscussionData(@NonNull Response response) {
        Debug.v();

        mDiscussionAssets = new ArrayList<>();

        SparseArray<DiscussionAsset> discussionAssets = new SparseArray<>();
        if (response.successful) {
            List<DiscussionAsset> discussionAssetList = AssetFactory.createAssetsFromResponse(DiscussionAsset.class, response.content);
            if (discussionAssetList != null) {
                // Collect top level DiscussionAssets and attach their replies.
                for (DiscussionAsset discussionAsset : discussionAssetList) {
                    int discussionAssetId = discussionAsset.getId();

                    // Now, parse the path and get the top level discussion ID to be sure if this
                    // is a reply or not. Care must be taken when encountering a null path!
                    int topLevelPathId = 0;
                    String path = discussionAsset.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        try {
                            // A path with more than two segments, or a first segment that is not
                            // an integer, leaves topLevelPathId at 0, and the entry is skipped.
                            String[] pathTokens = path.split("\\.");
                            if (pathTokens.length <= 2) {
                                topLevelPathId = Integer.parseInt(pathTokens[0]);
                            }
                        } catch (Exception e) {
                            // Suppress all exceptions.
                        }
                    }
                    Debug.v("id: %d, topLevelPathId: %d, path: %s", discussionAssetId, topLevelPathId, path);
                    if (topLevelPathId != 0) {
                        // This is a top level DiscussionAsset.
                        if (discussionAssetId == topLevelPathId) {
                            discussionAsset.isTopLevel = true;
                            discussionAssets.put(discussionAssetId, discussionAsset);
                        }
                        // Now makes sure we add all replies.
                        else {
                            // A reply is attached only if its top-level entry appeared earlier in
                            // the list; otherwise it is dropped.
                            DiscussionAsset topLevelDiscussionAsset = discussionAssets.get(topLevelPathId);
                            if (topLevelDiscussionAsset != null) {
                                topLevelDiscussionAsset.replies.add(discussionAsset);
                            }
                        }
                    }
                }
            }
        }

        // Add all data to main list.
        for (int i = 0; i < discussionAssets.size(); i++) {
            mDiscussionAssets.add(discussionAssets.valueAt(i));
        }

        return mDiscussionAssets;
    }

    @Override
    protected void onStartLoading() {
        Debug.v();
        if (mDiscussionAssets == null) {
            forceLoad();
        }
    }

    @Override
    public ArrayList<DiscussionAsset> loadInBackground() {
        Debug.v();

        Context context = getContext();

        // Get "type, id" pair.
        int flashcardId = mFlashcardAsset.getId();
        String type = "flashcard";
        Debug.v("type: %s, id: %d", type, flashcardId);

        // Get UserAsset;
        String activeUser = UserHelper.getActiveUser(context);
        UserAsset userAsset = AssetHelper.loadUser(context, activeUser);

        Api discussionApi = DiscussionAsset.class.getAnnotation(Api.class);
        String path = discussionApi.path();
        // The query names the resource type as a flashcard and passes the card's id, so only that
        // card's discussion is requested.
        String url = "https://api.example/api/v3/" + path + "?resource_type=" + type + "&resource_id=" + flashcardId;
        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.GET)
                .setUserAsset(userAsset)
                .setUrl(url)
                .buildAndRunSynchronously();
        return createDiscussionData(response);
    }
}
