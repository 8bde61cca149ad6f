package com.qualadex.android;

/**
 * Implemented by an activity that pages through assets, so that a page can move to its
 * neighbours.
 */
public interface PagerNavigationCallbacks {

    /** Shows the page before the current one. */
    void modelPrevious();

    /** Shows the page after the current one. */
    void modelNext();
}
