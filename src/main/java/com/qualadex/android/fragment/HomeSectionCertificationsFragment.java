/*
 * A home section that lists certifications in a grid of two columns in portrait and three in
 * landscape. HomeSectionCertificationsAdapter fills it from the sorted items the base class
 * prepares. The grid is rebuilt when the configuration changes, and the section has no header
 * button.
 */
package com.qualadex.android.fragment;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.HomeSectionCertificationsAdapter;
import com.qualadex.android.loader.HomeSectionBaseLoader;
import com.qualadex.android.model.NavigationItemAsset;

public class HomeSectionCertificationsFragment extends HomeSectionBaseCertificationFragment {
    private static final int COLUMNS_PORTRAIT = 2;
    private static final int COLUMNS_LANDSCAPE = 3;
    /**
     * Created only after the base onCreate has run, so it is still null while the base calls
     * setLayoutManager.
     */
    private HomeSectionCertificationsAdapter mAdapter;

    public static HomeSectionCertificationsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        HomeSectionCertificationsFragment fragment = new HomeSectionCertificationsFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug.v();
        // A new GridLayoutManager picks the column count for the new orientation.
        setLayoutManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        mAdapter = new HomeSectionCertificationsAdapter(mContext);
        // Attached here because the list itself is built in the base onCreate.
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onDataLoaded(@NonNull HomeSectionBaseLoader.SectionLoaderData data) {
        // super places and shows the list and sorts data.items in place, so the adapter receives
        // the items already sorted.
        super.onDataLoaded(data);
        // Update the adapter data
        mAdapter.setData(data.items);
    }

    @Override
    protected void setLayoutManager() {
        Debug.v();
        final int cardPadding = mContext.getResources().getDimensionPixelSize(R.dimen.certification_card_margin);
        // Make sure the first and last certification cards are padded from the side.
        mRecyclerView.setPadding(cardPadding, 0, cardPadding, 0);
        // Display certifications using a grid layout depending on the orientation of screen.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext,
                mContext.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE ?
                        COLUMNS_LANDSCAPE : COLUMNS_PORTRAIT));
    }

    @Override
    protected void setupHeaderButton() {
        // No header button for certifications.
    }
}
