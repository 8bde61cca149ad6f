/*
 * setRecentSearches takes the caller's list, and each holder binds a title and a click. A tap goes
 * through openSavedSearch, which uses isPurchased to check ownership against the
 * PurchaseOrderHelper id set chosen by the search type. It then builds a navigation item pointing
 * either at the saved content or at the upgrade screen and hands it to FragmentFactory. Only the
 * owned path records the search again through UserHelper.addRecentSearch.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SavedSearch;

import java.util.ArrayList;

/**
 * The recent reference searches; a tap opens the saved topic, monograph or monograph category
 * again (or the upgrade screen when it is no longer owned) and makes it the newest search.
 */
public class RecentSearchesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Kept by reference from setRecentSearches; changes the caller makes show up only after
     * another notify.
     */
    private ArrayList<SavedSearch> mRecentSearches = new ArrayList<>();

    public RecentSearchesAdapter(@NonNull Context context) {
        Debug.v();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setRecentSearches(@NonNull ArrayList<SavedSearch> recentSearches) {
        Debug.v("recentSearches: %d", recentSearches.size());
        mRecentSearches = recentSearches;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mRecentSearches.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecentSearchViewHolder(mLayoutInflater.inflate(R.layout.recent_search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderBinder) holder).bind();
    }

    /**
     * Ownership is read fresh on each tap, so a purchase or expiry after binding is still
     * respected.
     */
    private boolean isPurchased(@NonNull SavedSearch savedSearch) {
        switch (savedSearch.getType()) {
            case "topic":
                return PurchaseOrderHelper.getPurchaseTopicData(mContext).purchasedTopicIds.contains(savedSearch.getId());
            case "monograph":
                return PurchaseOrderHelper.getPurchaseMonographData(mContext).purchasedMonographIds.contains(savedSearch.getId());
            // Every type other than "topic" and "monograph", including "monograph_category", is
            // checked against the category ids.
            default:
                return PurchaseOrderHelper.getPurchaseCategoryData(mContext).purchasedCategoryIds.contains(savedSearch.getId());
        }
    }

    private void openSavedSearch(@NonNull SavedSearch savedSearch) {
        Debug.v("type: %s, id: %d", savedSearch.getType(), savedSearch.getId());
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        // A saved search that is no longer owned leads to the upgrade screen instead of its
        // content.
        if (isPurchased(savedSearch)) {
            // The saved type is the destination: "topic", "monograph" or "monograph_category".
            navigationItemAsset.setNavigationDestination(savedSearch.getType());
            navigationItemAsset.setResourceId(savedSearch.getId());
            // The saved title travels as the extra string.
            navigationItemAsset.setExtraString(savedSearch.getTitle());
            // For category 12, both the resource id and the extra int are 12; a topic or monograph
            // with id 12 sets only the resource id.
            if ("monograph_category".equals(savedSearch.getType())) {
                navigationItemAsset.setExtraInt(savedSearch.getId());
            }
            navigationItemAsset.setPurchased(true);
            // Only an owned open records the search again; a locked tap leaves the recent list
            // unchanged.
            UserHelper.addRecentSearch(mContext, savedSearch);
        } else {
            // The upgrade item carries nothing but its destination.
            navigationItemAsset.setNavigationDestination("upgrade");
        }
        // The context must be an Activity, or this cast throws.
        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
    }

    class RecentSearchViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView title;

        RecentSearchViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }

        @Override
        public void bind() {
            // The search is captured at bind time, so the click opens the row the user sees.
            final SavedSearch savedSearch = mRecentSearches.get(getAdapterPosition());
            title.setText(savedSearch.getTitle());
            itemView.setOnClickListener(v -> openSavedSearch(savedSearch));
        }
    }
}
