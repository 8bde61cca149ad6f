/*
 * Shows a RecyclerView list of attachment rows and section headers. Each entry given to updateData
 * is either an attachment, drawn as a media cell, or a header that shows its purchase order's name
 * when its attachment is null. Binding picks an aspect ratio, title, placeholder and thumbnail URL
 * by content type (audio, video or humankit), loads the thumbnail through Picasso and puts a lock
 * icon on rows that are not owned. Clicking an owned row plays it inside a playlist built from the
 * owned audio and video rows. Clicking a row that is not owned opens the upgrade screen for its
 * purchase order.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.HumankitData;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AttachmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One list entry. A null attachmentAsset makes it a section header. For an item, owned chooses
     * between playback and the lock icon, and purchaseOrderAsset is what the upgrade screen
     * receives.
     */
    public static class AttachmentHolder {
        public AttachmentAsset attachmentAsset;
        public PurchaseOrderAsset purchaseOrderAsset;
        public boolean owned;
    }

    // Adapter view types
    private static final int TYPE_ITEM = 0;
    /**
     * getItemViewType maps every entry to one of these two values, and both onCreateViewHolder and
     * onBindViewHolder switch on them.
     */
    private static final int TYPE_SECTION = 1;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts empty, so getItemCount returns 0 until updateData is called. updateData swaps in the
     * caller's list rather than a copy.
     */
    private ArrayList<AttachmentHolder> mAttachmentHolders = new ArrayList<>();
    private NavigationItemAsset mNavigationItemAsset;

    public AttachmentsAdapter(@NonNull Context context, @NonNull NavigationItemAsset item) {
        Debug.v();
        mContext = context;
        // The inflater is created once here and reused for every row created.
        mLayoutInflater = LayoutInflater.from(context);
        mNavigationItemAsset = item;
    }

    @Override
    public int getItemCount() {
        return mAttachmentHolders.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the entry: a non-null attachmentAsset gives TYPE_ITEM and a
        // null one gives TYPE_SECTION, so a header entry needs only a purchaseOrderAsset.
        return mAttachmentHolders.get(position).attachmentAsset != null ? TYPE_ITEM : TYPE_SECTION;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Obtain the current holder at the specified position
        final AttachmentHolder attachmentHolder = mAttachmentHolders.get(position);
        // Uses the type the holder was created with. It matches the entry because RecyclerView
        // creates and binds holders by the type getItemViewType returns for that position.
        final int viewType = holder.getItemViewType();
        switch (viewType) {
            case TYPE_ITEM:
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // The content type picks one of three branches. If none matches, title, imageUrl
                // and ratio stay null and placeholderResId stays 0, so the cell gets no title, no
                // placeholder image and no thumbnail load.
                String contentType = attachmentHolder.attachmentAsset.getContentContentType();
                String title = null;
                String imageUrl = null;
                String ratio = null;
                int placeholderResId = 0;

                // Audio and video share the 16:9 ratio, the attachment name, its small image URL,
                // a visible play icon and a duration text. They differ only in placeholder and
                // content description.
                if (MediaHelper.isMediaTypeAudio(contentType)) {
                    ratio = mContext.getString(R.string.aspect_ration_16_9);
                    title = attachmentHolder.attachmentAsset.getName();
                    placeholderResId = R.drawable.media_audio_thumb;
                    imageUrl = attachmentHolder.attachmentAsset.getSmallImageUrl();
                    itemViewHolder.mediaPlay.setVisibility(View.VISIBLE);
                    itemViewHolder.mediaPlay.setContentDescription("icon_play_audio");
                    itemViewHolder.mediaLength.setVisibility(View.VISIBLE);
                    // The duration string is built by Utils from the attachment's content meta.
                    itemViewHolder.mediaLength.setText(Utils.getAttachmentDurationString(attachmentHolder.attachmentAsset.getContentMeta()));
                } else if (MediaHelper.isMediaTypeVideo(contentType)) {
                    ratio = mContext.getString(R.string.aspect_ration_16_9);
                    title = attachmentHolder.attachmentAsset.getName();
                    placeholderResId = R.drawable.media_video_thumb;
                    imageUrl = attachmentHolder.attachmentAsset.getSmallImageUrl();
                    itemViewHolder.mediaPlay.setVisibility(View.VISIBLE);
                    itemViewHolder.mediaPlay.setContentDescription("icon_play_video");
                    itemViewHolder.mediaLength.setVisibility(View.VISIBLE);
                    itemViewHolder.mediaLength.setText(Utils.getAttachmentDurationString(attachmentHolder.attachmentAsset.getContentMeta()));
                } else if (MediaHelper.isMediaTypeHumankit(contentType)) {
                    // Humankit rows take their title and thumbnail from the parsed humankit
                    // metadata rather than from the attachment itself, use 4:3, and hide both the
                    // play icon and the duration.
                    HumankitData humankitData = attachmentHolder.attachmentAsset.getContentMetaAsHumankit();
                    ratio = mContext.getString(R.string.aspect_ration_4_3);
                    title = humankitData.getContentTitle();
                    imageUrl = humankitData.getContentThumbnailUrl();
                    itemViewHolder.mediaPlay.setVisibility(View.GONE);
                    itemViewHolder.mediaLength.setVisibility(View.GONE);
                    placeholderResId = R.drawable.media_humankit_thumb;
                }

                ((ConstraintLayout.LayoutParams) itemViewHolder.mediaThumbnail.getLayoutParams()).dimensionRatio = ratio;
                // A null title from an unmatched content type clears any text left by a recycled
                // row.
                itemViewHolder.mediaTitle.setText(title);

                // Set the placeholder image before loading via Picasso.
                itemViewHolder.mediaThumbnail.setImageResource(placeholderResId);
                // The placeholder was set just before this, which clears any image from a recycled
                // row. A missing URL leaves the placeholder showing, and cancels a load still
                // running for the holder's earlier row.
                if (!TextUtils.isEmpty(imageUrl)) {
                    // The placeholder is shown again while Picasso loads, and it stays in place if
                    // the load fails.
                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(placeholderResId)
                            .into(itemViewHolder.mediaThumbnail);
                } else {
                    Picasso.get().cancelRequest(itemViewHolder.mediaThumbnail);
                }

                // Clicks do nothing while an audio or video attachment has no URL (a 3-D one needs
                // none). An owned item starts playback with that item. An item that is not owned
                // opens the upgrade screen for the row's purchase order.
                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Debug.v();
                        // Check if user has purchased the content and video is uploaded
                        if (attachmentHolder.attachmentAsset.getUrl() != null || MediaHelper.isMediaTypeHumankit(contentType)) {
                            if (attachmentHolder.owned) {
                                // Get available attachments for adding to playlist
                                ArrayList<AttachmentAsset> attachments = new ArrayList<>();
                                // The playlist is rebuilt from the current list on every click. It
                                // holds every owned audio or video attachment in list order
                                // (startMediaAttachments leaves out those without a URL).
                                for (AttachmentHolder holder : mAttachmentHolders) {
                                    if (holder.owned) {
                                        AttachmentAsset attachment = holder.attachmentAsset;
                                        if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachment)) {
                                            attachments.add(attachment);
                                        }
                                    }
                                }

                                // Start playing
                                MediaHelper.startMediaAttachments(mContext, attachmentHolder.attachmentAsset, attachments);
                            }
                            else {
                                // The upgrade screen gets this row's purchase order plus a source
                                // string that marks the audio/video library as the origin.
                                FragmentFactory.showUpgradeScreen(mContext, attachmentHolder.purchaseOrderAsset, mContext.getString(R.string.property_upgrade_screen_source_audio_video_library));
                            }
                        }
                    }
                });

                // Set play button states
                itemViewHolder.mediaPlay.setImageResource(R.drawable.icon_play_library);
                // The icon was just reset to the play image so a recycled row does not keep a
                // lock. A row that is not owned then shows the lock even if it is humankit, whose
                // play view was hidden above.
                if (!attachmentHolder.owned) {
                    itemViewHolder.mediaPlay.setVisibility(View.VISIBLE);
                    itemViewHolder.mediaPlay.setImageResource(R.drawable.icon_lock_library);
                    itemViewHolder.mediaPlay.setContentDescription("icon_lock");
                }
                break;
            case TYPE_SECTION:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // A header needs a non-null purchaseOrderAsset, because its name is the only thing
                // shown.
                headerViewHolder.textView.setText(attachmentHolder.purchaseOrderAsset.getName());
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any type other than the two declared above.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case TYPE_ITEM:
                holder = new ItemViewHolder(mLayoutInflater.inflate(R.layout.media_library_cell, parent, false));
                break;
            case TYPE_SECTION:
                holder = new HeaderViewHolder(mLayoutInflater.inflate(R.layout.category_row_section, parent, false));
                break;
        }
        return holder;
    }

    /**
     * Updates the adapter with the specified list of attachment holders.
     *
     * @param attachmentHolders The list of attachment holders to update with.
     */
    public void updateData(@NonNull ArrayList<AttachmentHolder> attachmentHolders) {
        // The click listeners read mAttachmentHolders when the click happens, so playlists built
        // after this call use the new list.
        Debug.v("size: %d", attachmentHolders.size());
        mAttachmentHolders = attachmentHolders;
        notifyDataSetChanged();
    }

    /**
     * View holder representing the section header.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.section);
        }
    }

    /**
     * View holder representing the list item.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView mediaTitle;
        ImageView mediaThumbnail;
        ImageView mediaPlay;
        TextView mediaLength;

        ItemViewHolder(View itemView) {
            super(itemView);
            mediaTitle = itemView.findViewById(R.id.media_title);
            mediaThumbnail = itemView.findViewById(R.id.media_thumbnail);
            mediaPlay = itemView.findViewById(R.id.media_play);
            // Both views start hidden. Binding shows them for audio and video rows, and shows
            // mediaPlay as a lock for rows that are not owned.
            mediaPlay.setVisibility(View.GONE);
            mediaLength = itemView.findViewById(R.id.media_length);
            mediaLength.setVisibility(View.GONE);
        }
    }
}
