package com.qualadex.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Manager for adapting array objects to the view through custom RecyclerView adapter. This class
 * will be extended for each type of array being used in searchable lists.
 */
public abstract class SearchableListAdapter extends CategoriesItemAdapter implements SectionIndexer {
    private ArrayList<Integer> mSectionPositions = new ArrayList<>();
    ArrayList<Listable> mItems = new ArrayList<>();
    /**
     * Number of positions placed before the first item. Item index = adapter position -
     * mArrayOffset.
     */
    int mArrayOffset;
    private String mSearchQuery;
    private boolean mIsIndexBarVisible = true;

    SearchableListAdapter(@NonNull Context context, FragmentManager fragmentManager,
                          @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, fragmentManager, navigationItemAsset, null);
    }

    SpannableString createBoldSpan(String text) {
        // A null text yields an empty span. containsIgnoreCase returns false for a null text or
        // query, so nothing is bolded.
        SpannableString spannableString = new SpannableString((text != null) ? text : "");
        if (StringUtils.containsIgnoreCase(text, mSearchQuery)) {
            int start = StringUtils.indexOfIgnoreCase(text, mSearchQuery);
            // Only the first match is bolded. For "Cardiology" with query "dio", start is 3 and
            // end is 6.
            int end = start + mSearchQuery.length();
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(boldSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    @Override
    public int getItemCount() {
        // Topic categories take their count from the superclass rather than from mItems.
        if ("topic_categories".equals(mNavigationItemAsset.getNavigationDestination())) {
            return super.getItemCount();
        } else {
            return mItems.size() + mArrayOffset;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position maps to section 0.
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // mSectionPositions is filled only by getSections, so that must run first or this throws
        // IndexOutOfBoundsException.
        return mSectionPositions.get(section);
    }

    @Override
    public Object[] getSections() {
        if (mIsIndexBarVisible) {
            ArrayList<String> sectionsTemp = new ArrayList<>();
            int count = getItemCount();
            // Positions before mArrayOffset hold no item.
            for (int i = mArrayOffset; i < count; i++) {
                Listable listableItem = mItems.get(i - mArrayOffset);
                String item = getItemName(listableItem, getItemViewType(i));

                if (item != null) {
                    // Sections are keyed by the uppercased first character and keep the first
                    // position where each appears. "apple", "Avocado", "banana" give A at 0 and B
                    // at 2.
                    char firstLetter = item.charAt(0);
                    String firstLetterStr = String.valueOf(firstLetter).toUpperCase();
                    if (!sectionsTemp.contains(firstLetterStr)) {
                        sectionsTemp.add(firstLetterStr);
                        mSectionPositions.add(i);
                    }
                }
            }

            return sectionsTemp.toArray(new String[0]);
        } else {
            // A hidden index bar reports no sections, which leaves mSectionPositions untouched.
            return new String[0];
        }
    }

    /**
     * Get the string field in the Listable object whose first letter is used to build the section
     * index. This is not always the title field and can depend on the viewType.
     *
     * @param listableItem The object whose field will be returned.
     * @param viewType     The ViewType representing the view that object will be inserted into.
     * @return String The string form of the field retrieved from the object.
     */
    abstract String getItemName(@NonNull Listable listableItem, int viewType);

    public boolean isIndexBarVisible() {
        return mIsIndexBarVisible;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 2 is the result-count header. Every other type is built by the superclass.
        if (viewType != 2) {
            return super.onCreateViewHolder(parent, viewType);
        }

        return new ResultsHeader(mLayoutInflater.inflate(R.layout.searchable_list_header, parent, false));
    }

    /**
     * Track event for a search result being clicked.
     *
     * @param assetId   id for asset that was viewed
     * @param assetType type for asset that was viewed
     */
    void sendAnalyticsOnResultClicked(int assetId, String assetType) {
        // Clicks are only tracked while a search query is active.
        if (!TextUtils.isEmpty(mSearchQuery)) {
            HashMap<String, String> props = new HashMap<>();
            props.put(mContext.getString(R.string.property_asset_id), String.valueOf(assetId));
            props.put(mContext.getString(R.string.property_asset_type), assetType);
            Analytics.getInstance().trackEvent(R.string.event_clicked_on_search_result, props);
        }
    }

    public void setIndexBarVisible(boolean isVisible) {
        this.mIsIndexBarVisible = isVisible;
    }

    /** Sets the Listable items that will populate the list that is adapted via SearchableListAdapter */
    public void setItems(@NonNull ArrayList<Listable> items, @Nullable String searchQuery) {
        mItems = items;
        // Section positions point into the previous items, so they are dropped here and rebuilt by
        // the next getSections call.
        mSectionPositions.clear();
        mSearchQuery = searchQuery;
        notifyDataSetChanged();
    }

    class ResultsHeader extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private TextView numResults;

        ResultsHeader(View view) {
            super(view);
            numResults = view.findViewById(R.id.number_results);
        }

        @Override
        public void bind() {
            // Only exactly one result uses the singular string. Zero uses the plural.
            numResults.setText(mContext.getString(mItems.size() == 1 ? R.string.num_result : R.string.num_results, mItems.size()));
        }
    }
}
