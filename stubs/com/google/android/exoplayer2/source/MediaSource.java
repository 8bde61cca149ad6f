package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2.x's media source: something the player can take windows from (see
 * {@link com.google.android.exoplayer2.SimpleExoPlayer}).
 */
public interface MediaSource {
}
