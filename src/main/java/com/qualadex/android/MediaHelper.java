package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.activity.HumankitActivity;
import com.qualadex.android.activity.PlayerActivity;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Media types of attachments (audio/*, video/*, and 3-D anatomy models) and playback.
 */
public class MediaHelper {

    static final String MEDIA_TYPE_HUMANKIT = "application/vnd.humankit";

    public static boolean isMediaTypeAudio(@Nullable String contentType) {
        return contentType != null && contentType.startsWith("audio/");
    }

    public static boolean isMediaTypeVideo(@Nullable String contentType) {
        return contentType != null && contentType.startsWith("video/");
    }

    public static boolean isMediaTypeHumankit(@Nullable String contentType) {
        return MEDIA_TYPE_HUMANKIT.equals(contentType);
    }

    public static boolean isAttachmentMediaTypeAudioVideo(@NonNull AttachmentAsset attachmentAsset) {
        return isMediaTypeAudio(attachmentAsset.getContentContentType()) || isMediaTypeVideo(attachmentAsset.getContentContentType());
    }

    /** The types the media library lists. */
    public static boolean isCategoriesSupportedMediaType(@Nullable String contentType) {
        return isMediaTypeAudio(contentType) || isMediaTypeVideo(contentType) || isMediaTypeHumankit(contentType);
    }

    /** isCategoriesSupportedMediaType as a selection on the attachments table. */
    public static String getCategoriesSupportedAttachmentsQuerySelection() {
        return "(attachments.content_content_type LIKE 'audio/%' OR attachments.content_content_type LIKE 'video/%'"
                + " OR attachments.content_content_type = '" + MEDIA_TYPE_HUMANKIT + "')";
    }

    /**
     * Opens the player on the playlist, starting at the selected attachment; a 3-D attachment
     * opens in the 3-D viewer instead. An audio or video attachment without a URL starts nothing.
     */
    public static void startMediaAttachments(@NonNull Context context, @NonNull AttachmentAsset selected, @NonNull ArrayList<AttachmentAsset> attachments) {
        Debug.v("selected: %s, playlist: %d", selected, attachments.size());
        if (isAttachmentMediaTypeAudioVideo(selected) && selected.getUrl() == null) {
            return;
        }
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("attachment");
        navigationItemAsset.setResourceId(selected.getId());
        navigationItemAsset.setName(selected.getName());
        // Only tracks already uploaded (with a URL) can be played.
        ArrayList<AttachmentAsset> playlist = new ArrayList<>(attachments);
        playlist.removeIf(attachment -> attachment.getUrl() == null);
        // The player starts at the track whose index is the extra int.
        navigationItemAsset.setExtraInt(Math.max(0, playlist.indexOf(selected)));
        Bundle extras = new Bundle();
        extras.putParcelable("key_navigation_item_asset", navigationItemAsset);
        extras.putParcelableArrayList("key_assets", playlist);
        Intent intent = new Intent(context, PlayerActivity.class).putExtra("key_intent_extra", extras);
        if (isMediaTypeHumankit(selected.getContentContentType())) {
            // A 3-D model opens alone in the viewer, which reads it from the item.
            navigationItemAsset.setExtraParcelable(selected);
            intent.setClass(context, HumankitActivity.class);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
