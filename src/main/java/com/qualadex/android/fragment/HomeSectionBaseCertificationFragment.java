/*
 * Base for home sections that show their items in a RecyclerView built in code rather than
 * inflated. onCreate builds the list and asks the subclass for its layout manager. The section
 * root stays hidden until loaded data arrives. The list is then placed into the footer, and the
 * root is shown only if there are items.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.loader.HomeSectionBaseLoader;

import java.util.Collections;

public abstract class HomeSectionBaseCertificationFragment extends HomeSectionLoaderFragment {
    protected RecyclerView mRecyclerView;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hidden here so a section that has not loaded, or has no items, takes no space.
        mView.setVisibility(View.GONE); // We will show this when we have data.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // ScrollingViewBehavior ties the list to an AppBarLayout in a CoordinatorLayout parent;
        // with nested scrolling off, the list does not drive that scrolling itself.
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        mRecyclerView = new RecyclerView(mContext);
        mRecyclerView.setLayoutParams(params);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setVerticalScrollBarEnabled(false);
        mRecyclerView.setHorizontalScrollBarEnabled(false);
        // Runs during the subclass's super.onCreate call, before the subclass body, so overrides
        // may rely only on mContext and mRecyclerView.
        setLayoutManager();
    }

    /**
     * Abstract method to set the layout manager on the recycler view.
     */
    protected abstract void setLayoutManager();

    /**
     * This method will handle the recycler view based on the SectionLoaderData
     *
     * @param data the loaded section data
     */
    @Override
    protected void onDataLoaded(@NonNull HomeSectionBaseLoader.SectionLoaderData data) {
        Debug.v();
        // Clearing first lets the same list be re-added on later loads, since adding a view that
        // already has a parent throws.
        mFooterView.removeAllViews();
        mFooterView.addView(mRecyclerView);
        mFooterView.setVisibility(View.VISIBLE);
        mView.setVisibility(data.items.size() == 0 ? View.GONE : View.VISIBLE);
        // Sorts in place by the items' natural order, so subclasses that call super first then
        // work with the sorted list.
        Collections.sort(data.items);
    }
}
