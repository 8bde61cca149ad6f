/*
 * Shows a web page asset as a pager page: newInstance packs the navigation item, the asset and its
 * position into the fragment arguments through pageArguments, and updateView later casts the base
 * class's mAsset to WebPageAsset to fill the title view and render the content as HTML through
 * setHtml.
 */
package com.qualadex.android.fragment;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WebPageAsset;

/**
 * A web page page: the page's title and HTML content.
 */
public class WebPageFragment extends AssetPageFragment {

    public static WebPageFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull WebPageAsset webPage,
                                              int index, boolean hasPrevious, boolean hasNext) {
        Debug.v("webPage: %s, index: %d", webPage, index);
        WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(pageArguments(navigationItemAsset, webPage, index, hasPrevious, hasNext));
        return fragment;
    }

    @Override
    public void updateView(int type) {
        Debug.v();
        WebPageAsset webPage = (WebPageAsset) mAsset;
        mTitleView.setText(webPage.getTitle());
        setHtml(mTextView, webPage.getContent());
    }
}
