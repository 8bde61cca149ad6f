/*
 * Background loader that resolves an attachment into its Humankit data. It returns null when there
 * is no attachment, when Humankit is unavailable, when the attachment cannot be reloaded, or when
 * its data has no content id. Only a successful result is kept, so later starts reuse it without
 * loading again.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.HumankitHelper;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.HumankitData;

public class HumankitLoader extends AsyncTaskLoader<HumankitData> {

    private HumankitData mHumankitData;
    private AttachmentAsset mAttachmentAsset;

    public HumankitLoader(@NonNull Context context, @Nullable AttachmentAsset attachmentAsset) {
        super(context);

        mAttachmentAsset = attachmentAsset;
    }

    @Override
    protected void onStartLoading() {
        Debug.v();

        // Null results are never stored, so every start after a failed load runs the load again.
        if (mHumankitData == null) {
            forceLoad();
        }
    }

    @Override
    public HumankitData loadInBackground() {
        Debug.v();

        Context context = getContext();

        // An id of 0 is treated the same as a missing attachment.
        if (mAttachmentAsset == null || mAttachmentAsset.getId() == 0) {
            return null;
        }

        // The helper is initialized before its availability check runs.
        HumankitHelper.getInstance().initialize(context);

        if (HumankitHelper.getInstance().isHumankitAvailable(context) == false) {
            Debug.v("Humankit is not available");
            return null;
        }

        // The attachment is read again from the provider by id, so only the id of the one passed
        // in is used.
        AttachmentAsset loadedAttachment =
                AssetHelper.loadAttachment(context.getContentResolver(), mAttachmentAsset.getId());

        Debug.v("attachmentAsset: %s", loadedAttachment);

        if (loadedAttachment == null) {
            return null;
        }

        HumankitData humankitData = loadedAttachment.getContentMetaAsHumankit();

        Debug.v("humankitData: %s", humankitData);

        // A missing content id counts as having no usable Humankit content.
        if (TextUtils.isEmpty(humankitData.getContentId())) {
            return null;
        }

        mHumankitData = humankitData;

        return mHumankitData;
    }
}
