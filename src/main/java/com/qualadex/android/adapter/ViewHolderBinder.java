package com.qualadex.android.adapter;

/**
 * A view holder that fills its own views from the adapter's data at its position.
 */
public interface ViewHolderBinder {

    void bind();
}
