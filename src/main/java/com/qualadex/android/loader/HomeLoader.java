/*
 * Reloads the home screen's navigation items and reports whether the views need rebuilding. The
 * constructor seeds Data with the items already shown. Each load fetches the items of the "home"
 * navigation group, skipping the ids ApptimizeHelper reports as hidden, compares them with the
 * previous list and then stores them as the new baseline. The same Data instance is returned from
 * every load.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.List;

public class HomeLoader extends AsyncTaskLoader<HomeLoader.Data> {
    private Data mData;

    public HomeLoader(@NonNull Context context, @NonNull ArrayList<NavigationItemAsset> navigationItemAssets) {
        super(context);

        mData = new Data();
        mData.navigationItemAssets = navigationItemAssets;

        Debug.v();
    }

    @Override
    protected void onStartLoading() {
        Debug.v();

        // There is no cached-result check: every start forces a fresh load, so the comparison
        // below runs each time the loader starts.
        forceLoad();
    }

    @Nullable
    @Override
    public Data loadInBackground() {
        Debug.v();

        Context context = getContext();

        // Load the current NavigationGroupAsset by name.
        BaseAsset navigationGroupAsset = AssetHelper.loadNavigationGroupByName(context.getContentResolver(), "home");
        Debug.v("navigationGroupAsset: %s", navigationGroupAsset);
        if (navigationGroupAsset != null) {

            List<Integer> hiddenNavigationItemsIds = ApptimizeHelper.getHiddenNavigationItemsIds(context);
            ArrayList<NavigationItemAsset> navigationItemAssets = AssetHelper.loadNavigationItemsByGroupIdWithOwnership(
                    context, navigationGroupAsset.getId(), hiddenNavigationItemsIds, "progress");

            // Figure out if we should refresh all views or not.
            int navigationItemAssetsCount = mData.navigationItemAssets.size();
            // Views need refreshing when the count differs, or when an item at the same position
            // is not equal or its purchased flag changed. For example, 3 old items against 3 new
            // ones, where only the second became purchased, sets this to true. Checking the count
            // first also keeps get(i) within the new list.
            mData.refreshViews = navigationItemAssetsCount != navigationItemAssets.size();
            if (!mData.refreshViews) {
                for (int i = 0; i < navigationItemAssetsCount; i++) {
                    NavigationItemAsset navigationItemAsset = mData.navigationItemAssets.get(i);
                    NavigationItemAsset loadedNavigationItemAsset = navigationItemAssets.get(i);
                    if (!navigationItemAsset.equals(loadedNavigationItemAsset) || navigationItemAsset.isPurchased() != loadedNavigationItemAsset.isPurchased()) {
                        mData.refreshViews = true;
                        break;
                    }
                }
            }

            mData.navigationItemAssets = navigationItemAssets;
        }
        Debug.v("refreshViews: %b", mData.refreshViews);

        return mData;
    }

    public static class Data {
        public ArrayList<NavigationItemAsset> navigationItemAssets;
        public boolean refreshViews = false;

        public Data() {
            navigationItemAssets = new ArrayList<>();
        }
    }
}
