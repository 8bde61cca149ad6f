/*
 * Runs an online search off the main thread and turns the server's JSON into a mixed list of local
 * assets plus an optional suggestion. loadInBackground fetches the query synchronously and, on
 * success, hands the same parsed root to the helpers in a fixed order: monographs or topics
 * depending on the navigation destination, then categories, then the suggestion. Each helper pulls
 * an id/order array out of the JSON with its own Gson and loads the matching rows through the
 * content resolver, appending to the shared SearchResults. The finished results are kept in
 * mSearchResults, which onStartLoading checks to avoid a second fetch.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.net.Uri;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.MonographAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ResponseSearchAssetDeserializer;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;

public class SearchOnlineLoader extends AsyncTaskLoader<SearchOnlineLoader.SearchResults> {

	private String mSearchQuery;
	private NavigationItemAsset mNavigationItemAsset;
	/**
	 * Destinations whose navigation items supply the category type ids that category results are
	 * limited to; calling the constructor with no extra arguments stores an empty array, not null.
	 */
	private String[] mSupportedNavDestinations;
	private UserAsset mUserAsset;
	/**
	 * Set even when the request fails, so onStartLoading does not fetch again after a failure.
	 */
	private SearchResults mSearchResults;

	/**
	 * Holds one load's output; success stays false and listables empty when the request fails, and
	 * suggestion stays null unless the response carries one.
	 */
	public class SearchResults {
		public boolean success = false;
		public ArrayList<Listable> listables = new ArrayList<>();
		public String suggestion;
	}

	public SearchOnlineLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull UserAsset userAsset, @NonNull String searchQuery, String... supportedNavDestinations) {
		super(context);
		mNavigationItemAsset = navigationItemAsset;
		mUserAsset = userAsset;
		mSearchQuery = searchQuery;
		mSupportedNavDestinations = supportedNavDestinations;
	}

	@Override
	protected void onStartLoading() {
		if (mSearchResults == null) {
			forceLoad();
		}
	}

	@Override
	public SearchResults loadInBackground() {
		long timeStart = System.currentTimeMillis();
		Context context = getContext();

		SearchResults searchResults = new SearchResults();

		// The query is URI-encoded before being appended, so spaces and reserved characters reach
		// the server inside the single q parameter; the call blocks this background thread until
		// the response arrives.
		Response response = new NetworkClient.Builder(context)
				.setUrl("https://search.example/api/v3/searches?q=" + Uri.encode(mSearchQuery))
				.setUserAsset(mUserAsset)
				.buildAndRunSynchronously();
		if (response.successful) {
			JsonParser jsonParser = new JsonParser();
			JsonElement rootJsonElement = jsonParser.parse(response.content);
			// This type token is the key each helper registers its ResponseSearchAssetDeserializer
			// under, so gson.fromJson on the root is routed through that deserializer.
			Type type = new TypeToken<SparseIntArray>(){}.getType();

			String navDestination = mNavigationItemAsset.getNavigationDestination();
			// Only the monograph and topic destinations add item results; any other destination
			// still gets categories and the suggestion, so listables may hold only categories.
			switch (navDestination) {
				case "internal_search_reference_monographs":
					deserializeMonographs(context, searchResults, type, rootJsonElement);
					break;
				case "interal_search_reference_topics":
					deserializeTopics(context, searchResults, type, rootJsonElement);
					break;
			}

			// Runs after the item helpers, so categories come after monographs or topics in
			// listables.
			deserializeCategories(context, searchResults, type, rootJsonElement);

			deserializeSuggestion(searchResults, rootJsonElement);

			searchResults.success = true;
		}

		Debug.v("Total load time: %d", System.currentTimeMillis() - timeStart);

		mSearchResults = searchResults;

		return searchResults;
	}

	private void deserializeMonographs(@NonNull Context context, @NonNull SearchResults searchResults, @NonNull Type type, @Nullable JsonElement rootJsonElement) {
		PurchaseOrderHelper.Data pod = PurchaseOrderHelper.getPurchaseMonographData(context);

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(type, new ResponseSearchAssetDeserializer("monograph"));
		Gson gson = gsonBuilder.create();

		// The deserializer labelled "monograph" extracts this array from the whole root, and
		// AssetHelper.loadMonographsWithOrder turns it into MonographAsset objects using the
		// purchased monograph ids.
		SparseIntArray idOrderArray = gson.fromJson(rootJsonElement, type);

		ArrayList<MonographAsset> monographs = AssetHelper.loadMonographsWithOrder(context.getContentResolver(), idOrderArray, pod.purchasedMonographIds);

		searchResults.listables.addAll(monographs);
	}

	private void deserializeTopics(@NonNull Context context, @NonNull SearchResults searchResults, @NonNull Type type, @Nullable JsonElement rootJsonElement) {
		PurchaseOrderHelper.Data pod = PurchaseOrderHelper.getPurchaseTopicData(context);

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(type, new ResponseSearchAssetDeserializer("topic"));
		Gson gson = gsonBuilder.create();

		SparseIntArray idOrderArray = gson.fromJson(rootJsonElement, type);

		ArrayList<TopicAsset> topics = AssetHelper.loadTopicsWithOrder(context.getContentResolver(), idOrderArray, pod.purchasedTopicIds);

		searchResults.listables.addAll(topics);
	}

	private void deserializeCategories(@NonNull Context context, @NonNull SearchResults searchResults, @NonNull Type type, @Nullable JsonElement rootJsonElement) {
		PurchaseOrderHelper.Data pod = PurchaseOrderHelper.getPurchaseCategoryData(context);

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(type, new ResponseSearchAssetDeserializer("category"));
		Gson gson = gsonBuilder.create();

		SparseIntArray idOrderArray = gson.fromJson(rootJsonElement, type);

		HashSet<Integer> supportedCategoryTypeIds = null;
		// With destinations given, category results are limited to the resource ids of their
		// navigation items; a null array passes a null set to loadCategoriesWithOrder.
		if (mSupportedNavDestinations != null) {
			supportedCategoryTypeIds = new HashSet<>();
			ArrayList<NavigationItemAsset> navigationItems = AssetHelper.loadNavigationItems(context.getContentResolver(), mSupportedNavDestinations);
			for (NavigationItemAsset navigationItem : navigationItems) {
				supportedCategoryTypeIds.add(navigationItem.getResourceId());
			}
		}

		ArrayList<CategoryInfo> categoryInfos = AssetHelper.loadCategoriesWithOrder(context, idOrderArray, supportedCategoryTypeIds, pod.purchasedCategoryIds);

		String navDestination = mNavigationItemAsset.getNavigationDestination();
		switch (navDestination) {
			// Only for the topics search destination does each category get its full subcategory
			// tree, a purchased flag per subcategory taken from the category purchase ids, and its
			// unanswered counts.
			case "interal_search_reference_topics":
				// Load subcategories for topics sections
				for (CategoryInfo categoryInfo : categoryInfos) {
					ArrayList<Listable> subCategoryInfos = AssetHelper.loadCategorySubcategoriesRecursive(context.getContentResolver(), categoryInfo.getAssetAsCategory());
					categoryInfo.subcategoryInfos = subCategoryInfos;
					for (Listable subCategoryInfo : subCategoryInfos) {
						subCategoryInfo.setPurchased(pod.purchasedCategoryIds.contains(subCategoryInfo.getModel().getId()));
					}

					loadCategoryTotals(context, categoryInfo, categoryInfo.subcategoryInfos, true);
				}
				break;
		}

		searchResults.listables.addAll(categoryInfos);
	}

	// Only the unanswered totals are loaded
	private void loadCategoryTotals(@NonNull Context context, @NonNull CategoryInfo parentCategoryInfo, @NonNull ArrayList<Listable> subcategoryInfos, boolean topLevel) {
		int subcategoryInfosSize = subcategoryInfos.size();
		// Example with 150 subcategories: this call recurses on items 70–149, which recurses on
		// 140–149 and then queries 70–139, and finally this call queries 0–69, giving queries of
		// 10, 70 and 70 items. Recursive calls pass topLevel false, so only the first chunk is
		// built as top level.
		if (subcategoryInfosSize > 70) {
			loadCategoryTotals(context, parentCategoryInfo, new ArrayList<>(subcategoryInfos.subList(70, subcategoryInfosSize)), false);
			// Query at most 70 subcategories at a time
			subcategoryInfos = new ArrayList<>(subcategoryInfos.subList(0, 70));
		}

		String[] countSelections = CategoriesLoader.buildCategoryInfoSelections(parentCategoryInfo, subcategoryInfos, topLevel);
		// Counts are added rather than assigned, so every chunk adds to the parent's totals;
		// selection 0 feeds the purchased count and selection 1 the total.
		parentCategoryInfo.unansweredPurchased += CategoriesLoader.getCategoryInfo(context, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS, countSelections[0]);
		parentCategoryInfo.unansweredTotal += CategoriesLoader.getCategoryInfo(context, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS, countSelections[1]);
	}

	/**
	 * The suggestion is read only when the root is a JSON object holding a "suggest" that is not
	 * JSON null.
	 */
	private void deserializeSuggestion(@NonNull SearchResults searchResults, @NonNull JsonElement rootJsonElement) {
		if (rootJsonElement.isJsonObject()) {
			JsonObject rootJsonObject = rootJsonElement.getAsJsonObject();
			JsonElement suggestion = rootJsonObject.get("suggest");
			if (suggestion != null && !suggestion.isJsonNull()) {
				searchResults.suggestion = suggestion.getAsString();
			}
		}
	}
}
