package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.x's playlist source: media sources played one after another.
 */
public class ConcatenatingMediaSource implements MediaSource {

    private final List<MediaSource> mSources = new ArrayList<>();

    public synchronized void addMediaSource(MediaSource mediaSource) {
        mSources.add(mediaSource);
    }

    public synchronized int getSize() {
        return mSources.size();
    }

    public synchronized MediaSource getMediaSource(int index) {
        return mSources.get(index);
    }
}
