/*
 * Base for strategy pages that load one exam or study strategy asset and show it in a content
 * view. The layout is inflated with Previous and Next or Done set from the neighbour flags, and
 * updateView(0) runs before any data arrives. Later, the strategy loader delivers the asset, and
 * updateView runs again with the loader id.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.qualadex.android.R;
import com.qualadex.android.loader.StrategyAssetLoader;
import com.qualadex.android.model.ExamStrategyAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.StudyStrategyAsset;
import com.qualadex.android.ui.ContentSmartView;

public abstract class BaseStrategiesFragment extends BasePagerLoaderFragment {

    protected ContentSmartView mContent;

    // Loader id.
    private static final int STRATEGY_LOADER = 150;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts only after the activity exists, and the fragment itself receives the
        // loader callbacks.
        mLoaderManager.initLoader(STRATEGY_LOADER, null, this);
    }

    @NonNull
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case STRATEGY_LOADER:
                // The loader is keyed by the id of the asset passed in the arguments, so mAsset
                // must be set in onCreate before this runs.
                return new StrategyAssetLoader(mContext, mNavigationItemAsset, String.valueOf(mAsset.getId()));
            default:
                return super.onCreateLoader(id, args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LayoutInflater localInflater = LayoutInflater.from(mContext);
        mView = localInflater.inflate(R.layout.fragment_strategy, container, false);

        mContent = mView.findViewById(R.id.content);

        // Setup Next button
        Button nextButton = mView.findViewById(R.id.lbl_flip);
        nextButton.setOnClickListener(this);

        // Setup Previous button
        ImageButton previousButton = mView.findViewById(R.id.btn_previous);
        previousButton.setOnClickListener(this);

        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
        mView.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);

        if (!bHasPrevious) {
            previousButton.setVisibility(View.INVISIBLE);
        }

        // A last page gets Done. Its click goes through nextModel, which closes the screen when
        // the host provides no callbacks.
        if (bHasNext) {
            nextButton.setText(R.string.next);
        } else {
            nextButton.setText(R.string.done);
        }

        // The view is drawn once with loader id 0, before the loaded asset replaces mAsset.
        updateView(0);

        return mView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        switch (loader.getId()) {
            case STRATEGY_LOADER:
                String destination = mNavigationItemAsset.getNavigationDestination();
                // If the destination is neither strategy kind, mAsset stays the argument asset,
                // but updateView still runs.
                if (NavigationDestination.isExamStrategy(destination)) {
                    mAsset = (ExamStrategyAsset) data;
                } else if (NavigationDestination.isStudyStrategy(destination)) {
                    mAsset = (StudyStrategyAsset) data;
                }
                updateView(STRATEGY_LOADER);
                break;
            default:
                super.onLoadFinished(loader, data);
                break;
        }
    }

}
