/*
 * Lays out a single pager page with a title, an HTML body and an optional detail line, above
 * previous and flip controls. pageArguments builds the argument Bundle for a page. onCreateView
 * inflates the layout, sets the buttons from bHasNext and bHasPrevious, then calls updateView(0)
 * so the subclass fills the views. setHtml and setSubtext are the helpers a subclass uses for
 * that.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The plain pager page: a title, an HTML text and a detail line over the previous / next row
 * (lbl_flip reads Next, or Done on the last page). Subclasses fill the views from their loader.
 */
public abstract class AssetPageFragment extends BasePagerLoaderFragment {

    protected TextView mTitleView;
    protected TextView mTextView;
    protected TextView mSubtextView;

    /**
     * The arguments BasePagerLoaderFragment reads: the page's asset, its index and neighbours.
     */
    static Bundle pageArguments(@NonNull NavigationItemAsset navigationItemAsset, @Nullable BaseAsset asset, int index,
                                boolean hasPrevious, boolean hasNext) {
        Bundle bundle = new Bundle();
        // The asset goes under key_id and may be null.
        bundle.putParcelable("key_id", asset);
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        bundle.putInt("key_index", index);
        bundle.putBoolean("key_nav_previous", hasPrevious);
        bundle.putBoolean("key_nav_next", hasNext);
        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_asset_page, container, false);
        mTitleView = mView.findViewById(R.id.title);
        mTextView = mView.findViewById(R.id.text);
        mSubtextView = mView.findViewById(R.id.subtext);

        Button nextButton = mView.findViewById(R.id.lbl_flip);
        // Only the label depends on bHasNext; the click listener is the same on every page.
        nextButton.setText(bHasNext ? R.string.next : R.string.done);
        nextButton.setOnClickListener(this);
        View previousButton = mView.findViewById(R.id.btn_previous);
        previousButton.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space, so the row keeps its layout on the
        // first page.
        previousButton.setVisibility(bHasPrevious ? View.VISIBLE : View.INVISIBLE);
        // btn_next is hidden on every page, and lbl_flip moves forward instead.
        mView.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);

        // Runs only after all the view fields are set, because the subclass's updateView writes
        // into them.
        updateView(0);
        return mView;
    }

    @Override
    public String getToolbarTitle() {
        return mNavigationItemAsset.getName();
    }

    protected void setHtml(@NonNull TextView textView, @Nullable String html) {
        // A null html clears the text.
        textView.setText(html == null ? null : Html.fromHtml(html));
    }

    protected void setSubtext(@Nullable CharSequence subtext) {
        mSubtextView.setText(subtext);
        // A null subtext takes the line out of the layout (GONE) instead of leaving an empty gap.
        mSubtextView.setVisibility(subtext == null ? View.GONE : View.VISIBLE);
    }
}
