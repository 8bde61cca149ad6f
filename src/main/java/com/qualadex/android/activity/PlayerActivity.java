package com.qualadex.android.activity;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.App;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.AttachmentAsset;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Plays every entry of mAssets as one continuous playlist and reports each playback change to
 * analytics. Every entry must be an AttachmentAsset, because each use casts it. Playlist window i
 * is always mAssets index i.
 */
public class PlayerActivity extends BaseActivity implements Player.EventListener, PlayerControlView.VisibilityListener {
    // Private constants.

    /**
     * The collection of supported states for playback analytics.
     */
    private @interface PlayerState {
        /**
         * Each value is a string resource id that is also passed to trackEvent as the analytics
         * event id.
         */
        int STARTED = R.string.event_started_av_track;
        int RESUME = R.string.event_tapped_on_play_button_on_av_track;
        int PAUSE = R.string.event_tapped_on_pause_button_on_av_track;
        int PREVIOUS = R.string.event_tapped_on_previous_av_track;
        int NEXT = R.string.event_tapped_on_next_av_track;
        int ENDED = R.string.event_ended_av_track;
    }

    // Private members.

    /**
     * The LRU cache instance used to store Bitmap objects.
     */
    private static LruCache<String, Bitmap> sBitmapCache;

    private View mPlayerOverlay;
    private TextView mPlayerTitle;
    private PlayerView mPlayerView;
    private PlayerNotificationManager mPlayerNotificationManager;
    private SimpleExoPlayer mPlayer;
    private MediaSource mMediaSource;
    private boolean mStartAutoPlay = true;
    private long mStartPosition = C.TIME_UNSET;
    private int mStartWindow = 0;
    private boolean mIsPaused = false;

    /**
     * This method adds a bitmap object into the cache.
     *
     * @param key    The string identifier
     * @param bitmap The bitmap object
     */
    private static void addBitmapToCache(String key, Bitmap bitmap) {
        Debug.v("key: %s", key);
        // Runs on the BitmapLoaderTask background thread. LruCache synchronizes put and get, and
        // it throws on a null key or value.
        sBitmapCache.put(key, bitmap);
    }

    /**
     * This method destroys the instance of the player.
     */
    private void destroyPlayer() {
        Debug.v();
        if (mPlayer != null) {
            // Saved before release so that a later initPlayer resumes at the same window and
            // position, with the same play-when-ready flag.
            mStartAutoPlay = mPlayer.getPlayWhenReady();
            mStartPosition = mPlayer.getContentPosition();
            mStartWindow = mPlayer.getCurrentWindowIndex();
            mPlayer.release();
            mPlayer = null;
            // Detached after release so the notification no longer points at a released player.
            mPlayerNotificationManager.setPlayer(null);
        }
    }

    /**
     * This method gets a bitmap image from the cache.
     *
     * @param key The string identifier for the bitmap object
     * @return The bitmap object
     */
    private Bitmap getBitmapFromCache(String key) {
        Debug.v("key: %s", key);
        return sBitmapCache.get(key);
    }

    /**
     * This method starts the media player.
     */
    private void initPlayer() {
        Debug.v("player: %s, startAutoPlay: %b", mPlayer, mStartAutoPlay);
        // The player is built only once. Seek and prepare below still run on every call.
        if (mPlayer == null) {
            mPlayer = ExoPlayerFactory.newSimpleInstance(mContext);
            mPlayer.setPlayWhenReady(mStartAutoPlay);
            mPlayer.addListener(this);
            mPlayerView.setPlayer(mPlayer);
            mPlayerView.setControllerVisibilityListener(this);
            mPlayerNotificationManager.setPlayer(mPlayer);
        }
        // On the first call the position is C.TIME_UNSET, which starts mStartWindow at its default
        // position.
        mPlayer.seekTo(mStartWindow, mStartPosition);
        // Both reset flags are false so prepare keeps the seek just made instead of returning to
        // the start.
        mPlayer.prepare(mMediaSource, false, false);
    }

    /**
     * This method contains the logic for playback state changed events.
     *
     * @param state       The analytics event of the state
     * @param windowIndex The audio or video current window index
     */
    private void playerStateChanged(@PlayerState int state, int windowIndex) {
        Debug.v();
        switch (state) {
            case PlayerState.ENDED:
                Debug.v("Player event ended");
                break;
            case PlayerState.NEXT:
                Debug.v("Player event next");
                break;
            case PlayerState.PAUSE:
                Debug.v("Player event paused");
                mIsPaused = true;
                break;
            case PlayerState.PREVIOUS:
                Debug.v("Player event previous");
                break;
            case PlayerState.RESUME:
                Debug.v("Player event resumed");
                mIsPaused = false;
                break;
            case PlayerState.STARTED:
                Debug.v("Player event started");
                mIsPaused = false;
                // Remembers the playing window. A later seek compares against it to tell NEXT from
                // PREVIOUS.
                mStartWindow = windowIndex;
                break;
            default:
                // Do nothing.
                break;
        }
        // windowIndex must be a valid mAssets index, or get throws.
        AttachmentAsset attachmentAsset = (AttachmentAsset) mAssets.get(windowIndex);
        mPlayerTitle.setText(attachmentAsset.getName());
        HashMap<String, String> payload = new HashMap<>();
        payload.put(mContext.getString(R.string.property_av_id), String.valueOf(attachmentAsset.getId()));
        payload.put(mContext.getString(R.string.property_av_title), attachmentAsset.getName());
        // Autoplay is "true" for any track other than the one the user opened. For example,
        // opening index 2 and then advancing to 3 reports true.
        payload.put(mContext.getString(R.string.property_av_autoplay), String.valueOf(windowIndex != mNavigationItemAsset.getExtraInt()));
        Analytics.getInstance().trackEvent(state, payload);
    }

    // Inherited methods.
    /**
     * {@inheritDoc}
     */
    @Override
    public int getContentView() {
        return R.layout.activity_player;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish() {
        super.finish();
        Debug.v();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // When the memory max is 8MB the cache size allocation will be 1MB, counted in kilobytes.
        sBitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024) / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        // The opened item's extra int is the index of the first track to play.
        mStartWindow = mNavigationItemAsset.getExtraInt();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, getString(R.string.app_name)));
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        // Sources are added in mAssets order, which keeps window index equal to list index.
        for (Asset asset : mAssets) {
            Debug.v("asset: %s", asset);
            AttachmentAsset attachmentAsset = (AttachmentAsset) asset;
            ExtractorMediaSource.Factory factory = new ExtractorMediaSource.Factory(dataSourceFactory);
            ExtractorMediaSource extractorMediaSource = factory.createMediaSource(Uri.parse(attachmentAsset.getUrl()));
            concatenatingMediaSource.addMediaSource(extractorMediaSource);
        }
        mMediaSource = concatenatingMediaSource;
        Debug.v("index: %d, size: %d", mStartWindow, ((ConcatenatingMediaSource) mMediaSource).getSize());
        mPlayerView = findViewById(R.id.player_view);
        mPlayerView.requestFocus();
        mPlayerOverlay = findViewById(R.id.player_overlay);
        mPlayerTitle = findViewById(R.id.player_title);
        mPlayerNotificationManager = new PlayerNotificationManager(mContext, "hlt_notification_channel_player", 0, new DescriptionAdapter());
        mPlayerNotificationManager.setSmallIcon(R.drawable.ic_notification);
        mPlayerNotificationManager.setOngoing(true);
        // Must run last, because it needs the views, the notification manager and mMediaSource set
        // above.
        initPlayer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Debug.v();
        destroyPlayer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Debug.v("error: %s", error);
        Toast.makeText(mContext, R.string.player_error_unable_to_play, Toast.LENGTH_SHORT).show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Debug.v("playbackState: %d, playWhenReady: %b", playbackState, playWhenReady);
        switch (playbackState) {
            case Player.STATE_IDLE:
                // The player does not have any media to play. We can count this as an ended state.
                Debug.v("Player is idle.");
                // A playback error also moves the player to idle, so an error shows the toast and
                // then closes this screen.
                playerStateChanged(PlayerState.ENDED, mPlayer.getCurrentWindowIndex());
                finish();
                break;
            case Player.STATE_BUFFERING:
                Debug.v("Player is buffering.");
                break;
            case Player.STATE_READY:
                Debug.v("Player is ready to play.");
                int index = mPlayer.getCurrentWindowIndex();
                // Every return to READY with play on and no pause counts as STARTED, including the
                // end of mid-track buffering.
                if (playWhenReady) {
                    if (mIsPaused) {
                        playerStateChanged(PlayerState.RESUME, index);
                    } else {
                        playerStateChanged(PlayerState.STARTED, index);
                    }
                } else {
                    playerStateChanged(PlayerState.PAUSE, index);
                }
                break;
            case Player.STATE_ENDED:
                Debug.v("Player ended playback.");
                playerStateChanged(PlayerState.ENDED, mPlayer.getCurrentWindowIndex());
                finish();
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        Debug.v("reason: %d", reason);
        switch (reason) {
            case Player.DISCONTINUITY_REASON_PERIOD_TRANSITION:
                // Automatic playback transition from one period in the timeline to the next.
                Debug.v("Player in transition to the next track");
                // Auto-advance reports the old track as ended and the new one as started. The
                // STARTED call also updates mStartWindow.
                playerStateChanged(PlayerState.ENDED, mPlayer.getPreviousWindowIndex());
                playerStateChanged(PlayerState.STARTED, mPlayer.getCurrentWindowIndex());
                break;
            case Player.DISCONTINUITY_REASON_SEEK:
                // Seek operation. It is handled by the Next or Previous scenarios.
                Debug.v("Player is in seek");
                int currentIndex = mPlayer.getCurrentWindowIndex();
                Debug.v("mStartWindow: %d, currentIndex: %d", mStartWindow, currentIndex);
                // A seek inside the same track leaves both indexes equal and reports nothing. For
                // example, skipping from window 1 to 2 reports NEXT(1) and then ENDED(1).
                if (mStartWindow < currentIndex) {
                    playerStateChanged(PlayerState.NEXT, mStartWindow);
                    playerStateChanged(PlayerState.ENDED, mPlayer.getPreviousWindowIndex());
                } else if (mStartWindow > currentIndex) {
                    playerStateChanged(PlayerState.PREVIOUS, mStartWindow);
                    playerStateChanged(PlayerState.ENDED, mPlayer.getNextWindowIndex());
                }
                // The next seek is told from this window, also when paused (no STARTED follows).
                mStartWindow = currentIndex;
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVisibilityChange(int visibility) {
        Debug.v("visibility: %d", visibility);
        // The overlay is shown and hidden together with the player controls.
        if (mPlayerOverlay != null) {
            mPlayerOverlay.setVisibility(visibility);
        }
    }

    /**
     * This is the default Description Adapter class for a player that uses PlayerNotificationManager.
     */
    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
        // Inherited methods.
        /**
         * Called by {@link PlayerNotificationManager} to get the content intent.
         *
         * @param player The player
         * @return The PendingIntent that shows this activity
         */
        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            Debug.v();
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras from this activity's current intent.
            return PendingIntent.getActivity(mContext, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Called by {@link PlayerNotificationManager}.
         *
         * @param player The player
         * @return The small description of the ongoing media
         */
        @Nullable
        @Override
        public String getCurrentContentText(Player player) {
            Debug.v();
            // Relies on the window index matching the mAssets index.
            return ((AttachmentAsset) mAssets.get(player.getCurrentWindowIndex())).getName();
        }

        /**
         * Called by {@link PlayerNotificationManager}.
         *
         * @param player The player
         * @return The title of the ongoing media
         */
        @Override
        public String getCurrentContentTitle(Player player) {
            Debug.v();
            // The product name is the title, and the track name goes in the content text.
            return App.getInstance(mContext).getProductName();
        }

        /**
         * Called by {@link PlayerNotificationManager}.
         *
         * @param player           The player
         * @param bitmapCallback   The callback that receives the icon once it is loaded from its url.
         * @return The Bitmap of the Description icon
         */
        @Nullable
        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback bitmapCallback) {
            Debug.v();
            Bitmap bitmap = null;
            String url = ((AttachmentAsset) mAssets.get(player.getCurrentWindowIndex())).getSmallImageUrl();
            // An asset with no image URL gets no large icon and starts no load.
            if (url != null) {
                bitmap = getBitmapFromCache(url);
                if (bitmap == null) {
                    // While the bitmap is uncached, this returns null and delivers the image later
                    // through the callback. Each call made before the load finishes starts another
                    // task.
                    new BitmapLoaderTask(bitmapCallback).execute(url);
                }
            }
            return bitmap;
        }

        /**
         * Called by {@link PlayerNotificationManager}.
         *
         * @param player The player
         * @return The sub-text desired by the app
         */
        @Nullable
        @Override
        public String getCurrentSubText(Player player) {
            return PlayerNotificationManager.MediaDescriptionAdapter.super.getCurrentSubText(player);
        }
    }

    /**
     * Static, so it holds only the callback and no reference to the activity.
     */
    static class BitmapLoaderTask extends AsyncTask<String, Void, Bitmap> {
        private PlayerNotificationManager.BitmapCallback mCallback;

        /**
         * Constructor for BitmapLoaderTask.
         */
        private BitmapLoaderTask(PlayerNotificationManager.BitmapCallback callback) {
            mCallback = callback;
        }

        // Inherited methods.
        /** {@inheritDoc} */
        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = null;
            try {
                // Picasso's get() loads synchronously, so it must stay off the main thread. On
                // failure the null bitmap still reaches the callback.
                bitmap = Picasso.get().load(url).get();
                addBitmapToCache(url, bitmap);
            } catch (Exception e) {
                Debug.v(e);
            }
            return bitmap;
        }

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Debug.v();
            if (mCallback != null) {
                mCallback.onBitmap(bitmap);
            }
        }
    }
}
