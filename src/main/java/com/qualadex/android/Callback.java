package com.qualadex.android;

import androidx.annotation.Nullable;

/**
 * The end of an asynchronous job: null means success, anything else describes the failure.
 */
public interface Callback<T> {

    void handleResult(@Nullable T result);
}
