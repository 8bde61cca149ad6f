/*
 * Builds strategy pages on top of BaseStrategiesFragment. One factory takes a strategy picked from
 * a list. The other makes a bare asset of the right kind from a navigation item. updateView hands
 * the strategy's raw content to mContent once that content is present, and the toolbar always
 * shows the navigation item's name.
 */
package com.qualadex.android.fragment;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.model.ExamStrategyAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.StrategyAsset;
import com.qualadex.android.model.StudyStrategyAsset;

/**
 * An exam or study strategy page (BaseStrategiesFragment loads it by id).
 */
public class StrategyFragment extends BaseStrategiesFragment {

    public static StrategyFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull StrategyAsset strategy,
                                               int index, boolean hasPrevious, boolean hasNext) {
        Debug.v("strategy: %s, index: %d", strategy, index);
        StrategyFragment fragment = new StrategyFragment();
        // These are the same page arguments the other asset pages use.
        fragment.setArguments(AssetPageFragment.pageArguments(navigationItemAsset, strategy, index, hasPrevious, hasNext));
        return fragment;
    }

    /**
     * The single strategy of an "exam_strategy" or "study_strategy" item: resource id = strategy id.
     */
    public static StrategyFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        // Any destination that is not an exam strategy gets a study strategy asset.
        StrategyAsset strategy = NavigationDestination.isExamStrategy(navigationItemAsset.getNavigationDestination())
                ? new ExamStrategyAsset() : new StudyStrategyAsset();
        // Only the id is set, so the raw content stays null until the strategy is loaded;
        // updateView checks for that.
        strategy.setId(navigationItemAsset.getResourceId());
        return newInstance(navigationItemAsset, strategy, 0, false, false);
    }

    @Override
    public String getToolbarTitle() {
        // The title uses the navigation item's name, not anything from the strategy.
        return mNavigationItemAsset.getName();
    }

    @Override
    public void updateView(int type) {
        Debug.v("type: %d", type);
        StrategyAsset strategy = (StrategyAsset) mAsset;
        // The redraw is skipped until a strategy with raw content is present, so a bare asset that
        // holds only an id draws nothing.
        if (strategy != null && strategy.getRawContent() != null) {
            mContent.setContent(strategy, strategy.getRawContent());
        }
    }
}
