package com.google.android.exoplayer2.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.Player;

/**
 * Stand-in for ExoPlayer 2.x's playback notification. While its player is buffering or ready it
 * posts a notification with the adapter's title, text, sub-text, content intent and large icon (a
 * later icon arrives through {@link BitmapCallback}), refreshed on each player change; otherwise, and
 * once the player is taken away, it removes it. No media buttons.
 */
public class PlayerNotificationManager {

    private final Context mContext;
    private final String mChannelId;
    private final int mNotificationId;
    private final MediaDescriptionAdapter mAdapter;
    private final Player.EventListener mPlayerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            update(null);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            update(null);
        }
    };
    private Player mPlayer;
    private int mSmallIcon;
    private boolean mOngoing;
    private int mTag;

    public PlayerNotificationManager(Context context, String channelId, int notificationId, MediaDescriptionAdapter adapter) {
        mContext = context.getApplicationContext();
        mChannelId = channelId;
        mNotificationId = notificationId;
        mAdapter = adapter;
    }

    public void setPlayer(@Nullable Player player) {
        if (mPlayer != null) {
            mPlayer.removeListener(mPlayerListener);
        }
        mPlayer = player;
        if (player != null) {
            player.addListener(mPlayerListener);
        }
        update(null);
    }

    public void setSmallIcon(int smallIcon) {
        mSmallIcon = smallIcon;
        update(null);
    }

    /** When set, the notification can't be swiped away while playing. */
    public void setOngoing(boolean ongoing) {
        mOngoing = ongoing;
        update(null);
    }

    private void update(@Nullable Bitmap largeIcon) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);
        // A callback from an earlier notification must not bring back an old icon.
        mTag++;
        int state = mPlayer == null ? Player.STATE_IDLE : mPlayer.getPlaybackState();
        if (state != Player.STATE_BUFFERING && state != Player.STATE_READY) {
            manager.cancel(mNotificationId);
            return;
        }
        Bitmap icon = largeIcon != null ? largeIcon : mAdapter.getCurrentLargeIcon(mPlayer, new BitmapCallback(mTag));
        boolean playing = mPlayer.getPlayWhenReady() && state == Player.STATE_READY;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mChannelId)
                .setSmallIcon(mSmallIcon)
                .setContentTitle(mAdapter.getCurrentContentTitle(mPlayer))
                .setContentText(mAdapter.getCurrentContentText(mPlayer))
                .setSubText(mAdapter.getCurrentSubText(mPlayer))
                .setContentIntent(mAdapter.createCurrentContentIntent(mPlayer))
                .setLargeIcon(icon)
                .setOngoing(mOngoing && playing);
        manager.notify(mNotificationId, builder.build());
    }

    public interface MediaDescriptionAdapter {

        String getCurrentContentTitle(Player player);

        @Nullable
        PendingIntent createCurrentContentIntent(Player player);

        @Nullable
        String getCurrentContentText(Player player);

        @Nullable
        default String getCurrentSubText(Player player) {
            return null;
        }

        @Nullable
        Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);
    }

    /** Hands over a large icon that was loaded later. */
    public final class BitmapCallback {
        private final int mForTag;

        private BitmapCallback(int forTag) {
            mForTag = forTag;
        }

        public void onBitmap(Bitmap bitmap) {
            if (bitmap != null && mForTag == mTag) {
                update(bitmap);
            }
        }
    }
}
