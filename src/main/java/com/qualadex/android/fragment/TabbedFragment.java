package com.qualadex.android.fragment;

/**
 * A tab page of the home screen that may handle the back button itself (for example by closing
 * something it opened) before the home screen goes back to its first tab.
 */
public interface TabbedFragment {

    /**
     * @return true if the back press was handled here.
     */
    boolean navigateBack();
}
