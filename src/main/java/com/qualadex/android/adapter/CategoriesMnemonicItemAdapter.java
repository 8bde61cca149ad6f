/*
 * Extends the category item adapter with a second mode that shows a flat list of mnemonics. While
 * list mode is set or the search query is not empty, the item count, view types, holder creation
 * and binding all use the filtered mnemonics; otherwise each call goes to the superclass.
 * setSearchQuery runs MnemonicsFilter, which searches mnemonics under the current navigation item
 * and limits them by purchased categories. Its results then reach setMnemonicsList. setShowAsList
 * only stores the flag, so a later setSearchQuery or filter call is what loads the list.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashSet;

public class CategoriesMnemonicItemAdapter extends CategoriesItemAdapter implements Filterable {
    // View type used for the flat mnemonics list.
    private static final int VIEW_TYPE_MNEMONIC = 3;

    private Filter mFilter;
    private ArrayList<MnemonicAsset> mFilteredMnemonics;
    private String mQuery;
    private boolean mShowAsList;

    /**
     * Read once in the constructor. No method here refreshes it, so the filter uses the purchase
     * data from when the adapter was built.
     */
    private HashSet<Integer> mOwnedCategories;

    public CategoriesMnemonicItemAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager, @NonNull NavigationItemAsset currentNavigationItemAsset) {
        super(context, fragmentManager, currentNavigationItemAsset, null);
        mFilter = new MnemonicsFilter();
        mFilteredMnemonics = new ArrayList<MnemonicAsset>();
        mOwnedCategories = PurchaseOrderHelper.getPurchaseCategoryData(mContext).purchasedCategoryIds;
    }

    private boolean shouldShowAsMnemonicsList() {
        // With showAsList false and a null or empty query, the category view is used. A query such
        // as "ab" switches to the mnemonic list even while showAsList is false.
        return mShowAsList || !TextUtils.isEmpty(mQuery);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public int getItemCount() {
        // In list mode there are no header rows, so the count is exactly the number of filtered
        // mnemonics.
        return shouldShowAsMnemonicsList() ? mFilteredMnemonics.size() : super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return shouldShowAsMnemonicsList() ? VIEW_TYPE_MNEMONIC : super.getItemViewType(position);
    }

    public String getSearchQuery() {
        return mQuery;
    }

    private class MnemonicItemHolder extends RecyclerView.ViewHolder {
        TextView mnemonicTitle;

        MnemonicItemHolder(View itemView) {
            super(itemView);
            mnemonicTitle = itemView.findViewById(R.id.title);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_MNEMONIC) {
            MnemonicItemHolder mnemonicHolder = (MnemonicItemHolder) holder;
            // The position indexes mFilteredMnemonics directly because list mode adds no header
            // offset.
            final MnemonicAsset mnemonic = mFilteredMnemonics.get(position);
            mnemonicHolder.mnemonicTitle.setText(mnemonic.getTitle());
            // The title view is labelled with its position and the whole row with the mnemonic
            // title, so each can be found separately by accessibility tools.
            mnemonicHolder.mnemonicTitle.setContentDescription("Position " + position);
            mnemonicHolder.itemView.setContentDescription(mnemonic.getTitle());
            mnemonicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mFilteredMnemonics at click time, so the pager gets the list shown at
                    // that moment together with the tapped mnemonic.
                    startMnemonicPager(mFilteredMnemonics, mnemonic);
                }
            });
        }
        else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_MNEMONIC) {
            holder = new MnemonicItemHolder(mLayoutInflater.inflate(R.layout.simple_mnemonic_row, parent, false));
        }
        else {
            holder = super.onCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    private class MnemonicsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Debug.v(constraint);
            FilterResults results = new FilterResults();
            ArrayList<MnemonicAsset> filteredMnemonics = new ArrayList<MnemonicAsset>();
            // Each search result is a Listable whose model is cast to MnemonicAsset, which
            // requires the search to return only mnemonic models.
            for (Listable listable : AssetHelper.searchMnemonics(mContext.getContentResolver(), mNavigationItemAsset.getResourceId(), constraint)) {
                MnemonicAsset mnemonicAsset = (MnemonicAsset) listable.getModel();
              // With owned categories {3, 7}, a mnemonic in category 7 is kept and one in category
              // 5 is dropped. With no owned categories, every result is kept in list mode, and
              // none are kept otherwise.
              if(mOwnedCategories.size() > 0) {
                  if(mOwnedCategories.contains(mnemonicAsset.getCategoryId())) {
                      filteredMnemonics.add(mnemonicAsset);
                  }
              } else if(mShowAsList) {
                  filteredMnemonics.add(mnemonicAsset);
              }
            }
            results.values = filteredMnemonics;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android's Filter delivers this on the main thread after performFiltering has run in
            // the background, so the adapter's list is only swapped here.
            setMnemonicsList((ArrayList<MnemonicAsset>) results.values);
        }
    }

    public void setMnemonicsList(@NonNull ArrayList<MnemonicAsset> mnemonics) {
        Debug.v();
        mFilteredMnemonics = mnemonics;
        notifyDataSetChanged();
    }

    public void setSearchQuery(@Nullable String query) {
        Debug.v(query);
        mQuery = query;
        // Filtering runs asynchronously, so the notify below first redraws with the previous
        // mFilteredMnemonics, and setMnemonicsList redraws again when the results arrive.
        if (shouldShowAsMnemonicsList()) {
            getFilter().filter(mQuery);
        }
        notifyDataSetChanged();
    }

    public void setShowAsList(boolean showAsList) {
        Debug.v();
        // Nothing is redrawn or filtered here. The new mode takes effect at the next count, bind
        // or filter call.
        mShowAsList = showAsList;
    }
}
