package com.google.android.exoplayer2.ui;

/**
 * Stand-in for ExoPlayer 2.x's playback controls; only its visibility listener is used, by
 * {@link PlayerView}.
 */
public final class PlayerControlView {

    private PlayerControlView() {
    }

    public interface VisibilityListener {

        void onVisibilityChange(int visibility);
    }
}
