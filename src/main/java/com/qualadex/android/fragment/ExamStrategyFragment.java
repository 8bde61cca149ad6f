package com.qualadex.android.fragment;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.model.ExamStrategyAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * An exam strategy page (BaseStrategiesFragment loads it by id).
 */
public class ExamStrategyFragment extends BaseStrategiesFragment {

    public static ExamStrategyFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull ExamStrategyAsset strategy,
                                                   int index, boolean hasPrevious, boolean hasNext) {
        Debug.v("strategy: %s, index: %d", strategy, index);
        ExamStrategyFragment fragment = new ExamStrategyFragment();
        fragment.setArguments(AssetPageFragment.pageArguments(navigationItemAsset, strategy, index, hasPrevious, hasNext));
        return fragment;
    }

    /**
     * The single strategy of an "exam_strategy" item: resource id = strategy id.
     */
    public static ExamStrategyFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        ExamStrategyAsset strategy = new ExamStrategyAsset();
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
        ExamStrategyAsset strategy = (ExamStrategyAsset) mAsset;
        if (strategy != null && strategy.getRawContent() != null) {
            mContent.setContent(strategy, strategy.getRawContent());
        }
    }
}
