/*
 * Receives the current search string, which may be null.
 */
package com.qualadex.android;

import androidx.annotation.Nullable;

public interface SearchQueryListener {

    void setSearchQuery(@Nullable String searchQuery);
}
