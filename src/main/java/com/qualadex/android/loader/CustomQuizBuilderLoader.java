/*
 * Builds the category tree shown when composing a custom quiz. It picks the category type ids,
 * loads the top-level categories for them, fills in each one's subcategories, then sorts the list
 * and adds section entries using purchase data. The result is kept in mCategoryInfos, so
 * onStartLoading only forces a load while nothing has been loaded.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashSet;

public class CustomQuizBuilderLoader extends AsyncTaskLoader<ArrayList<Listable>> {
    private NavigationItemAsset mNavigationItemAsset;

    private ArrayList<Listable> mCategoryInfos;

    public CustomQuizBuilderLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    protected void onStartLoading() {
        if (mCategoryInfos == null) {
            forceLoad();
        }
    }

    @Override
    public ArrayList<Listable> loadInBackground() {
        Debug.v();

        Context context = getContext();
        PurchaseOrderHelper.Data purchaseData = PurchaseOrderHelper.getPurchaseCategoryData(context);

        HashSet<Integer> categoryTypeIds = new HashSet<>();
        // A nonzero resource id limits the tree to that single category type. Zero means every
        // category type referenced by the navigation items that loadNavigationItems returns for
        // the two names passed to it. Using a set keeps a repeated id from being queried twice.
        if (mNavigationItemAsset.getResourceId() != 0) {
            categoryTypeIds.add(mNavigationItemAsset.getResourceId());
        }
        else {
            ArrayList<NavigationItemAsset> navigationItemAssets = AssetHelper.loadNavigationItems(
                    context.getContentResolver(), new String[]{
                            "flashcard_categories",
                            "flashcards"
                    });
            for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
                categoryTypeIds.add(navigationItemAsset.getResourceId());
            }
        }
        Debug.v("categoryTypeIds: %s", categoryTypeIds);

        // Parent id "0" selects the top-level categories. Each one's own id is then used below as
        // the parent id for its children, so exactly two levels are loaded.
        ArrayList<Listable> categoryInfos = new ArrayList<>(AssetHelper.loadCategories(context.getContentResolver(),
                categoryTypeIds, "0", null, null, false, false));
        Debug.v("parentCategoryAssets: %s", categoryInfos.size());

        for (Listable listable : categoryInfos) {
            CategoryInfo categoryInfo = (CategoryInfo) listable;
            ArrayList<Listable> childCategoryInfos = AssetHelper.loadCategories(
                    context.getContentResolver(),
                    categoryTypeIds,
                    String.valueOf(listable.getModel().getId()),
                    null,
                    null,
                    false,
                    false);
            categoryInfo.subcategoryInfos.addAll(childCategoryInfos);
            Debug.v("childCategoryAssets: %s", categoryInfo.subcategoryInfos.size());
        }

        // Sorting runs only after the children are attached, using the purchase data fetched at
        // the start of the load.
        PurchaseOrderHelper.sortListablesAddSections(categoryInfos, purchaseData, null, false, true);

        mCategoryInfos = categoryInfos;

        return categoryInfos;
    }
}
