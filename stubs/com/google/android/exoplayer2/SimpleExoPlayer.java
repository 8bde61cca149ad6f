package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.x's player. It renders nothing and does not read the media: it keeps the
 * playlist (one window per media source), the current window and position, play/pause and the
 * playback state, and tells its listeners at once as calls change them. A window whose URI is
 * empty can't be opened and fails playback. Position does not advance, so tracks never end by
 * themselves.
 */
public class SimpleExoPlayer implements Player {

    private final List<EventListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<Uri> mWindows = new ArrayList<>();
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private int mWindowIndex;
    private long mPositionMs;
    private boolean mReleased;

    SimpleExoPlayer(Context context) {
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady || mReleased) {
            return;
        }
        mPlayWhenReady = playWhenReady;
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    /** Before prepare any window may be named; afterwards it must be in the playlist. */
    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (mReleased) {
            return;
        }
        if (windowIndex < 0 || (!mWindows.isEmpty() && windowIndex >= mWindows.size())) {
            throw new IllegalArgumentException("No window " + windowIndex + " in a playlist of " + mWindows.size());
        }
        mWindowIndex = windowIndex;
        mPositionMs = positionMs == C.TIME_UNSET ? 0 : positionMs;
        if (mState == STATE_IDLE) {
            return;
        }
        for (EventListener listener : mListeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        // Like a real seek, it buffers the new position before it is ready again.
        changeState(STATE_BUFFERING);
        openCurrentWindow();
    }

    /** Takes the source's windows as the playlist and gets ready to play the current one. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (mReleased) {
            return;
        }
        mWindows.clear();
        addWindows(mediaSource);
        if (resetPosition || mWindowIndex >= mWindows.size()) {
            mWindowIndex = 0;
            mPositionMs = 0;
        }
        changeState(STATE_BUFFERING);
        if (mWindows.isEmpty()) {
            changeState(STATE_ENDED);
        } else {
            openCurrentWindow();
        }
    }

    /** Frees the player: it keeps its last values but tells no one and does nothing more. */
    public void release() {
        mReleased = true;
        mListeners.clear();
        mState = STATE_IDLE;
    }

    @Override
    public int getCurrentWindowIndex() {
        return mWindowIndex;
    }

    @Override
    public int getNextWindowIndex() {
        return mWindowIndex + 1 < mWindows.size() ? mWindowIndex + 1 : C.INDEX_UNSET;
    }

    @Override
    public int getPreviousWindowIndex() {
        return mWindowIndex > 0 ? mWindowIndex - 1 : C.INDEX_UNSET;
    }

    @Override
    public long getContentPosition() {
        return mPositionMs;
    }

    private void addWindows(MediaSource mediaSource) {
        if (mediaSource instanceof ConcatenatingMediaSource) {
            ConcatenatingMediaSource playlist = (ConcatenatingMediaSource) mediaSource;
            for (int i = 0; i < playlist.getSize(); i++) {
                addWindows(playlist.getMediaSource(i));
            }
        } else if (mediaSource instanceof ExtractorMediaSource) {
            mWindows.add(((ExtractorMediaSource) mediaSource).getUri());
        }
    }

    private void openCurrentWindow() {
        Uri uri = mWindows.get(mWindowIndex);
        if (TextUtils.isEmpty(uri.toString())) {
            ExoPlaybackException error = ExoPlaybackException.createForSource(new IOException("Can't open an empty URI"));
            for (EventListener listener : mListeners) {
                listener.onPlayerError(error);
            }
            changeState(STATE_IDLE);
        } else if (mState != STATE_READY) {
            changeState(STATE_READY);
        }
    }

    private void changeState(int state) {
        mState = state;
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }
}
