/*
 * Builds the topic list for a navigation item, either by browsing categories or by searching text.
 * With an empty query it loads topics for the item's category type or, failing that, for each of
 * its extra category ids; with a query it runs a local topic search filtered by those same values.
 * The list is cached in mListables so onStartLoading loads only once.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.Arrays;

public class TopicsLoader extends AsyncTaskLoader<ArrayList<Listable>> {

	private NavigationItemAsset mNavigationItemAsset;
	private String mSearchQuery;

	private ArrayList<Listable> mListables;

	public TopicsLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @Nullable String searchQuery) {
		super(context);

		mNavigationItemAsset = navigationItemAsset;
		mSearchQuery = searchQuery;

		Debug.v();
	}
	
	@Override
	protected void onStartLoading() {
		Debug.v();

		if (mListables == null) {
			forceLoad();
		}
	}

	@Override
	public ArrayList<Listable> loadInBackground() {
		Debug.v();

		Context context = getContext();

		ArrayList<Listable> listables = new ArrayList<>();

		int categoryTypeId = mNavigationItemAsset.getResourceId();
		Debug.v("categoryTypeId: %d", categoryTypeId);

		int[] categoryIds = mNavigationItemAsset.getExtraInts();
		Debug.v("categoryIds: %s", Arrays.toString(categoryIds));

		if (TextUtils.isEmpty(mSearchQuery)) {
			PurchaseOrderHelper.Data pod = PurchaseOrderHelper.getPurchaseCategoryData(context);

			// A positive category type id wins over the extra category ids; with neither, the list
			// stays empty.
			if (categoryTypeId > 0) {
				ArrayList<Listable> topics = new ArrayList<>(AssetHelper.loadTopicsForCategoryTypeId(context, categoryTypeId, pod));
				listables.addAll(topics);
			} else if (categoryIds != null && categoryIds.length > 0) {
				for (int categoryId : categoryIds) {
					ArrayList<Listable> topics = AssetHelper.loadTopicsForCategoryId(context, categoryId, pod);
					listables.addAll(topics);
				}
			}
		} else {
			int categoryTypeIdFilter = categoryTypeId;
			int categoryIdFilter = 0;

			if (categoryIds != null && categoryIds.length > 0) {
				// Only the first extra category id filters a search; 0 means no filter.
				categoryIdFilter = categoryIds[0];
			}

			// The topics search section is not filtered by category
			String navDestination = mNavigationItemAsset.getNavigationDestination();
			if ("interal_search_reference_topics".equals(navDestination)) {
				categoryTypeIdFilter = 0;
				categoryIdFilter = 0;
			}

			// Searching uses the topic purchase data, while browsing above uses the category
			// purchase data.
			PurchaseOrderHelper.Data pod = PurchaseOrderHelper.getPurchaseTopicData(context);

			listables = AssetHelper.searchTopics(context.getContentResolver(), mSearchQuery, categoryTypeIdFilter, categoryIdFilter, pod.purchasedTopicIds);
		}

		mListables = listables;

		return listables;
	}
}
