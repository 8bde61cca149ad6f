/*
 * Shows the user's certification items as a vertical list and puts the count of available
 * questions in the header button. onCreate creates the adapter, attaches it to the parent's
 * mRecyclerView and logs a screen-view event. Each onDataLoaded gives the items to the adapter and
 * then refreshes the label, so the count matches the new data. setLayoutManager and
 * setupHeaderButton override the parent's hooks.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.HomeSectionUserCertificationsAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.loader.HomeSectionBaseLoader;
import com.qualadex.android.model.NavigationItemAsset;

public class HomeSectionUserCertificationsFragment extends HomeSectionBaseCertificationFragment {
    // **********************************************************************************************
    // Fields
    // **********************************************************************************************

    // Adapters
    private HomeSectionUserCertificationsAdapter mAdapter;

    // **********************************************************************************************
    // Factory methods
    // **********************************************************************************************

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment HomeSectionUserCertificationsFragment.
     */
    public static HomeSectionUserCertificationsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        HomeSectionUserCertificationsFragment fragment = new HomeSectionUserCertificationsFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    // **********************************************************************************************
    // HomeSectionBaseCertificationFragment overrides
    // **********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mAdapter = new HomeSectionUserCertificationsAdapter(mContext);
        // mRecyclerView must already be set when super.onCreate returns, because the adapter is
        // attached to it right away.
        mRecyclerView.setAdapter(mAdapter);
        // The view event is logged once per fragment creation, not once per data load.
        Analytics.getInstance().trackEvent(R.string.event_viewed_certification_home_screen);
    }

    @Override
    protected void onDataLoaded(@NonNull HomeSectionBaseLoader.SectionLoaderData data) {
        super.onDataLoaded(data);
        mAdapter.setData(data.items);
        // The label is rebuilt after setData so that getNumberOfAvailableQuestions counts the new
        // items.
        setupHeaderButton();
    }

    @Override
    protected void setLayoutManager() {
        // Replaces the parent's layout manager with a vertical, non-reversed list.
        Debug.v();

        // Create layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void setupHeaderButton() {
        // This override does not call super, so it sets no header click listener and ignores
        // getViewTextResourceId. It only writes the question count.
        Debug.v();

        // Show the number of available questions
        mViewAllButton.setVisibility(View.VISIBLE);
        mViewAllButton.setAllCaps(false);
        // A count of 1 uses x_question, and any other count, including 0 and 3, uses x_questions.
        // The count is passed as the format argument.
        mViewAllButton.setText(getString((mAdapter.getNumberOfAvailableQuestions() == 1) ? R.string.x_question : R.string.x_questions,
                mAdapter.getNumberOfAvailableQuestions()));
    }
}
