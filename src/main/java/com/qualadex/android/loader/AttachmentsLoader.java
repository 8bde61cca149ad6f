/*
 * Builds the row list of a media library in the background. loadInBackground gathers attachments
 * either by the item's category type or by its listed category ids, then reads the purchase data
 * once. Owned attachments come first. Then, for each available order, a header row is followed by
 * the attachments that order unlocks. One shared set of ids limits each attachment to at most one
 * row, so an attachment already placed, whether owned or under an earlier order, is not repeated.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.adapter.AttachmentsAdapter.AttachmentHolder;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The media library's rows: the owned media of the item's category type (resource id), or of its
 * picked categories (extra ints), then under each order not owned (lowest level first) a header
 * and the media it unlocks. Media nothing unlocks and unsupported types are left out.
 */
public class AttachmentsLoader extends AsyncTaskLoader<ArrayList<AttachmentHolder>> {

    private final NavigationItemAsset mNavigationItemAsset;

    public AttachmentsLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    protected void onStartLoading() {
        // Forces a load on every start and keeps no cached result, so each start rebuilds the
        // list.
        forceLoad();
    }

    @Override
    public ArrayList<AttachmentHolder> loadInBackground() {
        Debug.v();
        ArrayList<AttachmentAsset> attachments = new ArrayList<>();
        // The resource id is used only when no category ids are given; when category ids are
        // present it is ignored.
        if (mNavigationItemAsset.getExtraInts().length == 0) {
            attachments.addAll(AssetHelper.loadAttachmentsForCategoryTypeId(getContext().getContentResolver(), mNavigationItemAsset.getResourceId()));
        }
        for (int categoryId : mNavigationItemAsset.getExtraInts()) {
            attachments.addAll(AssetHelper.loadAttachmentsForCategoryId(getContext().getContentResolver(), categoryId));
        }
        PurchaseOrderHelper.Data data = PurchaseOrderHelper.getPurchaseAttachmentData(getContext());
        ArrayList<AttachmentHolder> holders = new ArrayList<>();
        HashSet<Integer> listed = new HashSet<>();
        for (AttachmentAsset attachment : attachments) {
            if (data.purchasedAttachmentsIds.contains(attachment.getId()) && isListed(attachment, listed)) {
                holders.add(holder(attachment, null, true));
            }
        }
        for (PurchaseOrderAsset purchaseOrder : data.availableOrderAssets) {
            // Remembers where this order's rows begin, so its header can be inserted before them
            // once it is known that at least one attachment follows.
            int header = holders.size();
            for (AttachmentAsset attachment : attachments) {
                if (data.availableAttachmentsIds.contains(attachment.getId()) && unlocks(purchaseOrder, attachment) && isListed(attachment, listed)) {
                    holders.add(holder(attachment, purchaseOrder, false));
                }
            }
            // An order that unlocks no new listable attachment gets no header. For example, with
            // holders at size 3 and two rows added, the header is inserted at index 3 and the two
            // rows shift to 4 and 5.
            if (holders.size() > header) {
                holders.add(header, holder(null, purchaseOrder, false));
            }
        }
        return holders;
    }

    /** Whether a supported attachment gets its (one) row; adds it to listed. */
    private static boolean isListed(AttachmentAsset attachment, HashSet<Integer> listed) {
        // The order of the two checks matters: the type test runs first, so an unsupported
        // attachment never enters listed, and listed.add returns false on a repeated id, which
        // drops any later occurrence.
        return MediaHelper.isCategoriesSupportedMediaType(attachment.getContentContentType()) && listed.add(attachment.getId());
    }

    private static boolean unlocks(PurchaseOrderAsset purchaseOrder, AttachmentAsset attachment) {
        for (int id : purchaseOrder.getAttachmentIds()) {
            if (id == attachment.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Header rows pass a null attachment, and owned is true only for rows from the first, owned
     * pass.
     */
    private static AttachmentHolder holder(AttachmentAsset attachment, PurchaseOrderAsset purchaseOrder, boolean owned) {
        AttachmentHolder holder = new AttachmentHolder();
        holder.attachmentAsset = attachment;
        holder.purchaseOrderAsset = purchaseOrder;
        holder.owned = owned;
        return holder;
    }
}
