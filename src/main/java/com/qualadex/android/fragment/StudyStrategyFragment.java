package com.qualadex.android.fragment;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.model.StudyStrategyAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * A study strategy page (BaseStrategiesFragment loads it by id).
 */
public class StudyStrategyFragment extends BaseStrategiesFragment {

    public static StudyStrategyFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull StudyStrategyAsset strategy,
                                                   int index, boolean hasPrevious, boolean hasNext) {
        Debug.v("strategy: %s, index: %d", strategy, index);
        StudyStrategyFragment fragment = new StudyStrategyFragment();
        fragment.setArguments(AssetPageFragment.pageArguments(navigationItemAsset, strategy, index, hasPrevious, hasNext));
        return fragment;
    }

    /**
     * The single strategy of a "study_strategy" item: resource id = strategy id.
     */
    public static StudyStrategyFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        StudyStrategyAsset strategy = new StudyStrategyAsset();
        strategy.setId(navigationItemAsset.getResourceId());
        return newInstance(navigationItemAsset, strategy, 0, false, false);
    }

    @Override
    public String getToolbarTitle() {
        return mNavigationItemAsset.getName();
    }

    @Override
    public void updateView(int type) {
        Debug.v("type: %d", type);
        StudyStrategyAsset strategy = (StudyStrategyAsset) mAsset;
        if (strategy != null && strategy.getRawContent() != null) {
            mContent.setContent(strategy, strategy.getRawContent());
        }
    }
}
