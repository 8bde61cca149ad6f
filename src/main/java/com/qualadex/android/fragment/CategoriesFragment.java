/*
 * Shows a navigation item's categories in a vertical list. setupInstance packs the arguments, and
 * onCreate reads the title and parent-category flag back and asks the subclass for its adapter.
 * onCreateView then binds that adapter to the list before any data arrives. Once the activity
 * exists, startLoaders restarts the categories loader, and its result replaces the adapter's
 * contents. Loader ids this class does not match fall through to BaseFragment, and a subclass can
 * override startLoaders to load nothing.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CategoriesItemAdapter;
import com.qualadex.android.loader.CategoriesLoader;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Base of the category list screens: the categories of the navigation item (loader 100,
 * CategoriesLoader) in a list bound to the adapter of setupAdapter, with a search box that
 * subclasses may show.
 */
public abstract class CategoriesFragment extends BaseFragment {

    /**
     * onCreateLoader and onLoadFinished both match on this id; any other id is passed on to the
     * superclass.
     */
    protected static final int LOADER_CATEGORIES = 100;

    private static final String ARGS_TITLE = "args_title";
    private static final String ARGS_DISPLAY_PARENT_CATEGORY = "args_display_parent_category";

    protected CategoriesItemAdapter mAdapter;
    protected String mTitle;
    protected boolean mDisplayParentCategory;

    /**
     * Gives the fragment its arguments: the navigation item, the screen title, whether the parent
     * category heads the list, and any further arguments (extras, may be null).
     */
    public static void setupInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull CategoriesFragment fragment,
                                     @Nullable Bundle extras, @Nullable String title, boolean displayParentCategory) {
        Debug.v("title: %s, displayParentCategory: %b", title, displayParentCategory);
        // Copying extras leaves the caller's bundle unchanged. The three keys below are written
        // after the copy, so they replace any entries of the same name in extras.
        Bundle bundle = extras != null ? new Bundle(extras) : new Bundle();
        // This is the same literal key NavigationFragment.setupBundle uses for the navigation
        // item.
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        bundle.putString(ARGS_TITLE, title);
        bundle.putBoolean(ARGS_DISPLAY_PARENT_CATEGORY, displayParentCategory);
        fragment.setArguments(bundle);
    }

    /**
     * Called once from onCreate, after super.onCreate and after mTitle and mDisplayParentCategory
     * are set. The returned adapter is the one the list shows and the loader results fill.
     */
    protected abstract CategoriesItemAdapter setupAdapter();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        Bundle bundle = getArguments();
        // Without arguments the title stays null and mDisplayParentCategory keeps its false
        // default.
        if (bundle != null) {
            mTitle = bundle.getString(ARGS_TITLE);
            mDisplayParentCategory = bundle.getBoolean(ARGS_DISPLAY_PARENT_CATEGORY);
        }
        // The adapter is created before onCreateView so the RecyclerView gets a non-null adapter
        // even before the loader delivers.
        mAdapter = setupAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_categories, container, false);
        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(mAdapter);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only here, after the view already holds the adapter, so onLoadFinished
        // has a list to fill.
        startLoaders();
    }

    @Override
    public String getToolbarTitle() {
        return mTitle;
    }

    /**
     * (Re)loads the categories.
     */
    protected void startLoaders() {
        Debug.v();
        // restartLoader drops any earlier result and loads again, so each call refreshes the list.
        // Passing this makes onCreateLoader and onLoadFinished below the callbacks.
        mLoaderManager.restartLoader(LOADER_CATEGORIES, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == LOADER_CATEGORIES) {
            // The loader is built from the navigation item, its destination and the
            // parent-category flag taken from the arguments.
            return new CategoriesLoader(mContext, mNavigationItemAsset, null, mDisplayParentCategory, mNavigationItemAsset.getNavigationDestination());
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == LOADER_CATEGORIES) {
            // The result is cast to CategoryInfoHolder and its list replaces the adapter's
            // categories. Returning here keeps the superclass from handling this id.
            mAdapter.setCategoryInfos(((CategoryInfoHolder) data).categoryInfoList);
            return;
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    public void updateView(int type) {
        // There is nothing to refresh here; the list changes only through onLoadFinished.
        Debug.v();
    }
}
