package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.qualadex.android.Debug;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Base of a pager page that shows one fixed layout (getLayoutViewId) for a navigation item.
 */
public abstract class NavigationFragment extends BaseFragment {

    /**
     * Puts the navigation item and the page index into the fragment's arguments.
     */
    public static void setupBundle(@NonNull Fragment fragment, NavigationItemAsset navigationItemAsset, int index) {
        Debug.v("index: %d", index);
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        arguments.putInt("key_index", index);
        fragment.setArguments(arguments);
    }

    protected abstract int getLayoutViewId();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(getLayoutViewId(), container, false);
        return mView;
    }

    @Override
    public void updateView(int type) {
        // The layout is fixed; there is nothing to load.
    }
}
