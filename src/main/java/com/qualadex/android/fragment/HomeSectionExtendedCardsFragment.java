/*
 * Shows a home section's loaded items as a horizontal row of cards that snaps to the start edge.
 * onCreate creates the adapter from the navigation item and the reference-app flag. onCreateView
 * attaches it to the RecyclerView and sets up the header and footer. onDataLoaded passes each new
 * item list to it. Padding and header styling depend on the reference-app flag, and a
 * configuration change asks the adapter to refresh its cards.
 */
package com.qualadex.android.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.HomeSectionExtendedCardsAdapter;
import com.qualadex.android.loader.HomeSectionBaseLoader;
import com.qualadex.android.model.NavigationItemAsset;

public class HomeSectionExtendedCardsFragment extends HomeSectionLoaderFragment {
    // **********************************************************************************************
    // Fields
    // **********************************************************************************************

    // Adapters
    private HomeSectionExtendedCardsAdapter mAdapter;

    // **********************************************************************************************
    // Factory methods
    // **********************************************************************************************

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment HomeSectionExtendedCardsFragment.
     */
    public static HomeSectionExtendedCardsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                               boolean isReferenceApp) {
        Debug.v();

        HomeSectionExtendedCardsFragment fragment = new HomeSectionExtendedCardsFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        // HomeSectionFragment.onCreate reads this flag into mIsReferenceApp, and onCreate here
        // then passes it to the adapter.
        args.putBoolean(KEY_IS_REFERENCE_APP, isReferenceApp);
        fragment.setArguments(args);

        return fragment;
    }

    // **********************************************************************************************
    // HomeSectionFragment overrides
    // **********************************************************************************************

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug.v();

        // The adapter only exists once onCreate has run, so the guard covers a configuration
        // change that arrives before that.
        if (mAdapter != null) {
            mAdapter.updateAdapter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // This runs after super.onCreate so mIsReferenceApp already holds the bundle value. It
        // runs before onCreateView, so the adapter exists when setAdapter is called.
        mAdapter = new HomeSectionExtendedCardsAdapter(mContext, mNavigationItemAsset, mIsReferenceApp);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.home_section_extended_cards_view, container, false);

        // Get padding
        int padding = 0;
        int paddingVertical = 0;
        // Reference apps get xlarge top and bottom padding with small left and right padding.
        // Other apps get global_padding above and below and no side padding.
        if (mIsReferenceApp) {
            paddingVertical = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding_xlarge);
            padding = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding_small);
        } else {
            paddingVertical = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding);
        }

        // Set padding
        mView.setPadding(padding, paddingVertical, padding, paddingVertical);

        // Reference global views
        mFooterView = mView.findViewById(R.id.home_section_footer);

        // Setup header views (if necessary)
        setupHeader();
        // setupHeader has to come first, because setupHeaderButton uses the header view and button
        // that setupHeader looks up.
        setupHeaderButton();

        // Setup card recycler
        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view);
        // The row is laid out horizontally, not in reverse, and each new list goes through the
        // adapter without changing the row's size.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        // Snap to the start of recycler view
        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
        // After a fling, the snap helper settles the row so that the first visible card lines up
        // with the start edge.
        snapHelper.attachToRecyclerView(recyclerView);

        return mView;
    }

    // **********************************************************************************************
    // HomeSectionLoaderFragment overrides
    // **********************************************************************************************

    @Override
    protected void onDataLoaded(@NonNull HomeSectionBaseLoader.SectionLoaderData data) {
        Debug.v();

        // Each load replaces the adapter's items. Before onCreate has built the adapter, the data
        // is dropped.
        if (mAdapter != null) mAdapter.setData(data.items);
    }
}
