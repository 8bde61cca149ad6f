package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.x's constants (see {@link SimpleExoPlayer}).
 */
public final class C {

    /** A time or position that is not set. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** An index that is not set, e.g. no next window. */
    public static final int INDEX_UNSET = -1;

    private C() {
    }
}
