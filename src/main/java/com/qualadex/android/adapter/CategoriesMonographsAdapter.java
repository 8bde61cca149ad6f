/*
 * Binds a RecyclerView list of monograph categories, drug names and monograph or topic entries,
 * and turns a tap on a row into navigation. getItemViewType maps each entry in mItems to a view
 * type by its class. onCreateViewHolder builds one of three holders for types 0, 6 and 5, and each
 * holder's bind reads its entry back from mItems at the adapter position minus mArrayOffset. When
 * the navigation destination is "internal_search_reference_monographs", position 0 is reserved for
 * a view type 2 row built by the superclass, and taps on category and monograph rows also record a
 * recent search. Every tap opens the item if it is purchased, and otherwise opens "upgrade".
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.MonographAsset;
import com.qualadex.android.model.MonographDrugNameInfo;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.model.SyncableInfo;
import com.qualadex.android.model.TopicAsset;

public class CategoriesMonographsAdapter extends SearchableListAdapter {

    public CategoriesMonographsAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, null, navigationItemAsset);
        // The offset shifts every list position by one in the internal search destination, so
        // position 0 maps to no entry and position 1 maps to mItems index 0. In any other
        // destination, positions and indices match.
        mArrayOffset = "internal_search_reference_monographs".equals(mNavigationItemAsset.getNavigationDestination()) ? 1 : 0;
    }

    /**
     * Only category rows (type 0) and drug-name rows (type 6) have a name. Category rows read it
     * from the wrapped CategoryAsset and drug-name rows from the info's name field. Every other
     * view type, including 5 and 2, yields null.
     */
    @Override
    String getItemName(@NonNull Listable listable, int viewType) {
        String itemName;
        switch (viewType) {
            default:
                itemName = null;
                break;
            case 0:
                CategoryAsset categoryAsset = (CategoryAsset)listable.getModel();
                itemName = categoryAsset.getName();
                break;
            case 6:
                MonographDrugNameInfo infoModel = (MonographDrugNameInfo)listable;
                itemName = infoModel.name;
                break;
        }
        return itemName;
    }

    /**
     * The reserved-row check runs first, so position 0 never indexes mItems when the offset is 1.
     * For example, with offset 1, position 3 reads mItems.get(2): a MonographDrugNameInfo gives 6,
     * a CategoryInfo gives 0, and any other entry gives 5. MonographDrugNameInfo is tested before
     * CategoryInfo.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        if ((mArrayOffset == 1) && (position == 0)) {
            viewType = 2;
        } else {
            Listable listable = mItems.get(position - mArrayOffset);
            if (listable instanceof MonographDrugNameInfo) {
                viewType = 6;
            } else if (listable instanceof CategoryInfo) {
                viewType = 0;
            } else {
                viewType = 5;
            }
        }
        return viewType;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create a new view type container, using the given view.
        RecyclerView.ViewHolder viewHolder;
        // Types 0 and 6 share the category row layout. Type 2 and any other unlisted type are
        // built by the superclass.
        switch (viewType) {
            default:
                viewHolder = super.onCreateViewHolder(parent, viewType);
                break;
            case 0:
                View categoryView = mLayoutInflater.inflate(R.layout.categories_monographs_category, parent, false);
                viewHolder = new CategoryHolder(categoryView);
                break;
            case 6:
                View drugNameView = mLayoutInflater.inflate(R.layout.categories_monographs_category, parent, false);
                viewHolder = new MonographDrugNameHolder(drugNameView);
                break;
            case 5:
                View monographView = mLayoutInflater.inflate(R.layout.categories_monographs_monograph, parent, false);
                viewHolder = new MonographHolder(monographView);
                break;
        }
        return viewHolder;
    }

    /**
     * Shows one CategoryInfo row, with a lock icon while the category is not purchased. The
     * category label and the larger padding appear only in the internal search destination.
     */
    private class CategoryHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private TextView categoryNameView;
        private TextView categoryLabel;
        private ImageView lockImage;

        CategoryHolder(View itemView) {
            super(itemView);
            categoryNameView = itemView.findViewById(R.id.name);
            categoryLabel = itemView.findViewById(R.id.category_label);
            categoryLabel.setVisibility("internal_search_reference_monographs".equals(mNavigationItemAsset.getNavigationDestination())? View.VISIBLE : View.GONE);
            lockImage = itemView.findViewById(R.id.img_lock);
            if ("internal_search_reference_monographs".equals(mNavigationItemAsset.getNavigationDestination())) {
                // Horizontal padding uses the large dimension and vertical padding the medium one.
                // It is applied once, at creation, because every holder of this adapter reads the
                // same navigation item.
                int paddingVerticalPx = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding_medium);
                int paddingHorizontalPx = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding_large);
                itemView.setPadding(paddingHorizontalPx, paddingVerticalPx, paddingHorizontalPx, paddingVerticalPx);
            }
        }

        @Override
        public void bind() {
            // Subtracting mArrayOffset skips the reserved row at position 0. With offset 1, the
            // holder at adapter position 1 binds mItems.get(0).
            final int viewHolderIndex = getAdapterPosition() - mArrayOffset;
            final CategoryInfo categoryInfo = (CategoryInfo)mItems.get(viewHolderIndex);
            final CategoryAsset categoryAsset = categoryInfo.getAssetAsCategory();
            final String categoryName = categoryAsset.getName();
            categoryNameView.setText(createBoldSpan(categoryName));
            lockImage.setVisibility(categoryInfo.isPurchased() ? View.GONE : View.VISIBLE);
            // The listener captures the info and asset read at this bind. A later rebind replaces
            // the listener with one for the new entry.
            itemView.setOnClickListener(view -> {
                if ("internal_search_reference_monographs".equals(mNavigationItemAsset.getNavigationDestination())) {
                    UserHelper.addRecentSearch(mContext, new SavedSearch(categoryAsset.getId(), categoryName, "monograph_category"));
                }

                sendAnalyticsOnResultClicked(categoryAsset.getId(), mContext.getString(R.string.value_category));
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                // A purchased category with subcategories opens "monograph_categories" keyed by
                // the category type id. Otherwise it opens "monograph_category" keyed by the
                // category's own id. Both carry the category id as the extra int and are marked
                // purchased.
                if (categoryInfo.isPurchased()) {
                    if (categoryInfo.hasSubCategories) {
                        navigationItemAsset.setNavigationDestination("monograph_categories");
                        navigationItemAsset.setResourceId(categoryAsset.getCategoryTypeId());
                    } else {
                        navigationItemAsset.setNavigationDestination("monograph_category");
                        navigationItemAsset.setResourceId(categoryAsset.getId());
                    }
                    navigationItemAsset.setExtraInt(categoryAsset.getId());
                    navigationItemAsset.setPurchased(true);
                } else {
                    navigationItemAsset.setNavigationDestination("upgrade");
                }
                // The cast requires mContext to be an Activity; any other Context throws
                // ClassCastException on tap.
                FragmentFactory.setFragment((Activity)mContext, navigationItemAsset);
            });
        }
    }

    /**
     * Shows a monograph or topic row: the name, optional trade names, optional lrc text and a lock
     * icon for unpurchased entries.
     */
    private class MonographHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private TextView monographName;
        private TextView tradeName;
        private TextView lrc;
        private ImageView lockImage;

        MonographHolder(View itemView) {
            super(itemView);
            monographName = itemView.findViewById(R.id.monograph_name);
            tradeName = itemView.findViewById(R.id.trade_name);
            lrc = itemView.findViewById(R.id.lrc);
            lockImage = itemView.findViewById(R.id.img_lock);
        }

        @Override
        public void bind() {
            final int viewHolderIndex = getAdapterPosition() - mArrayOffset;
            final SyncableInfo syncableInfo = (SyncableInfo)mItems.get(viewHolderIndex);
            final Syncable syncable = syncableInfo.getModel();
            boolean isMonographAsset = syncable instanceof MonographAsset;
            String modelNameForSearch = null;
            String navigationDestination = null;
            String tradeNames = null;
            String lrcRating = null;
            // A MonographAsset fills the name, trade names and lrc, and navigates to "monograph".
            // A TopicAsset fills only the title and navigates to "topic". Any other model leaves
            // all four values null.
            if (isMonographAsset) {
                MonographAsset monographAsset = (MonographAsset)syncable;
                modelNameForSearch = monographAsset.getGenericName();
                tradeNames = monographAsset.getTradeNames();
                lrcRating = monographAsset.getLrcRating();
                navigationDestination = "monograph";
            } else if (syncable instanceof TopicAsset) {
                TopicAsset topicAsset = (TopicAsset)syncable;
                modelNameForSearch = topicAsset.getTitle();
                navigationDestination = "topic";
            }
            monographName.setText(createBoldSpan(modelNameForSearch));
            // TextUtils.isEmpty treats null and "" alike. Topics never set trade names, so they
            // always hide this view.
            if (TextUtils.isEmpty(tradeNames)) {
                tradeName.setVisibility(View.GONE);
            } else {
                // The trade names are placed into the trade_x string resource before being bolded.
                String tradeNamesText = mContext.getString(R.string.trade_x, tradeNames);
                tradeName.setText(createBoldSpan(tradeNamesText));
                tradeName.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(lrcRating)) {
                lrc.setVisibility(View.GONE);
            } else {
                lrc.setVisibility(View.VISIBLE);
                // The rating string is parsed as HTML, so any markup in it is rendered rather than
                // shown as text.
                lrc.setText(Html.fromHtml(lrcRating));
            }
            lockImage.setVisibility(syncableInfo.isPurchased() ? View.GONE : View.VISIBLE);
            // Java lambdas may only capture effectively final locals. The two locals above are
            // reassigned, so final copies are made for the listener.
            final String modelNameForSearchInner = modelNameForSearch;
            final String navigationDestinationInner = navigationDestination;
            itemView.setOnClickListener(view -> {
                if ("internal_search_reference_monographs".equals(mNavigationItemAsset.getNavigationDestination())) {
                    UserHelper.addRecentSearch(mContext, new SavedSearch(syncable.getId(), modelNameForSearchInner, "monograph"));
                }

                sendAnalyticsOnResultClicked(syncable.getId(), syncable.getType());
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                // A purchased entry opens its own destination, with the model id as resource id
                // and the displayed name as extra string. Otherwise the upgrade screen opens.
                if (syncableInfo.isPurchased()) {
                    navigationItemAsset.setNavigationDestination(navigationDestinationInner);
                    navigationItemAsset.setResourceId(syncable.getId());
                    navigationItemAsset.setExtraString(modelNameForSearchInner);
                } else {
                    navigationItemAsset.setNavigationDestination("upgrade");
                }
                FragmentFactory.setFragment((Activity)mContext, navigationItemAsset);
            });
        }
    }

    /**
     * Shows a drug-name row in the shared category layout, with its category label always hidden.
     * Unlike the other holders, its tap never records a recent search.
     */
    private class MonographDrugNameHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private TextView itemNameView;
        private TextView categoryLabel;
        private ImageView lockImage;

        MonographDrugNameHolder(View itemView) {
            super(itemView);
            itemNameView = itemView.findViewById(R.id.name);
            categoryLabel = itemView.findViewById(R.id.category_label);
            categoryLabel.setVisibility(View.GONE);
            lockImage = itemView.findViewById(R.id.img_lock);
        }

        @Override
        public void bind() {
            final int viewHolderIndex = getAdapterPosition() - mArrayOffset;
            MonographDrugNameInfo monographDrugNameInfo = (MonographDrugNameInfo)mItems.get(viewHolderIndex);
            itemNameView.setText(createBoldSpan(monographDrugNameInfo.name));
            lockImage.setVisibility(monographDrugNameInfo.isPurchased() ? View.GONE : View.VISIBLE);
            itemView.setOnClickListener(view -> {
                // The model is read on tap, from the info captured at bind time.
                final Syncable model = monographDrugNameInfo.getModel();
                sendAnalyticsOnResultClicked(model.getId(), model.getType());
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                if (monographDrugNameInfo.isPurchased()) {
                    navigationItemAsset.setNavigationDestination("monograph");
                    navigationItemAsset.setResourceId(model.getId());
                    navigationItemAsset.setExtraString(monographDrugNameInfo.name);
                    // The extra int comes from this adapter's own navigation item, so the opened
                    // monograph receives the same extra int this list was opened with.
                    navigationItemAsset.setExtraInt(mNavigationItemAsset.getExtraInt());
                } else {
                    navigationItemAsset.setNavigationDestination("upgrade");
                }
                FragmentFactory.setFragment((Activity)mContext, navigationItemAsset);
            });
        }
    }
}
