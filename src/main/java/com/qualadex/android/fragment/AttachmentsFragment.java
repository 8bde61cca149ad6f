/*
 * Lists the audio and video attachments of a navigation item. newInstance puts the item in the
 * arguments, where BaseFragment reads it in onCreate. onCreateView builds a RecyclerView with an
 * AttachmentsAdapter, onActivityCreated starts the AttachmentsLoader, and onLoadFinished hands the
 * loaded holders to the adapter. updateView only logs.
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
import com.qualadex.android.adapter.AttachmentsAdapter;
import com.qualadex.android.loader.AttachmentsLoader;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * The audio/video library: the media of a category type or of picked categories (AttachmentsLoader)
 * in AttachmentsAdapter's list, which plays owned media and offers the rest for upgrade.
 */
public class AttachmentsFragment extends BaseFragment {

    /**
     * Loader id within this fragment's LoaderManager; onCreateLoader matches on it.
     */
    private static final int LOADER_ATTACHMENTS = 600;

    private AttachmentsAdapter mAdapter;

    public static AttachmentsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        AttachmentsFragment fragment = new AttachmentsFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter is made in onCreateView, before onActivityCreated starts the loader, so
        // onLoadFinished always has an adapter to update.
        mAdapter = new AttachmentsAdapter(mContext, mNavigationItemAsset);
        recyclerView.setAdapter(mAdapter);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader already held under this id, for example after a configuration
        // change, instead of starting a new one.
        mLoaderManager.initLoader(LOADER_ATTACHMENTS, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Other ids go to BaseFragment, which logs them.
        return id == LOADER_ATTACHMENTS ? new AttachmentsLoader(mContext, mNavigationItemAsset) : super.onCreateLoader(id, args);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        super.onLoadFinished(loader, data);
        // The unchecked cast relies on AttachmentsLoader delivering an ArrayList of
        // AttachmentHolder.
        mAdapter.updateData((ArrayList<AttachmentsAdapter.AttachmentHolder>) data);
    }

    @Override
    public void updateView(int type) {
        Debug.v("type: %d", type);
    }
}
