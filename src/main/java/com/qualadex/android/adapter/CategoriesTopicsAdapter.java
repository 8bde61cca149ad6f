/*
 * Lists topic categories and topics in a RecyclerView and opens the tapped topic. When the
 * navigation destination is "topic_categories", view types and category lookups come wholly from
 * the superclass. Otherwise, this class maps mItems entries to type 0 for CategoryInfo and type 4
 * for anything else, and builds a TopicItemHolder for type 4. In the
 * "interal_search_reference_topics" destination, mArrayOffset is set to 1, reserving position 0
 * for a type 2 row, and tapped topics are also saved as recent searches.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.model.TopicAsset;

public class CategoriesTopicsAdapter extends SearchableListAdapter {

    public CategoriesTopicsAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, fragmentManager, navigationItemAsset);
        // Only this destination sets the offset here; elsewhere mArrayOffset keeps the value the
        // superclass gave it.
        if ("interal_search_reference_topics".equals(mNavigationItemAsset.getNavigationDestination())) {
            mArrayOffset = 1;
        }
    }

    /**
     * Outside "topic_categories", the position is shifted by mArrayOffset and the entry is cast to
     * CategoryInfo. The position must therefore point at a category entry, not a topic.
     */
    @Override
    CategoryInfo getCategoryInfoAtPosition(int position) {
        CategoryInfo categoryInfo;
        if ("topic_categories".equals(mNavigationItemAsset.getNavigationDestination())) {
            categoryInfo = super.getCategoryInfoAtPosition(position);
        } else {
            categoryInfo = (CategoryInfo)mItems.get(position - mArrayOffset);
        }
        return categoryInfo;
    }

    /**
     * Only topic rows (type 4) have a name: the title of the wrapped TopicAsset. Every other type
     * yields null.
     */
    @Override
    String getItemName(@NonNull Listable listable, int viewType) {
        String itemName;
        switch (viewType) {
            case 4:
                TopicAsset topicAsset = (TopicAsset) listable.getModel();
                itemName = topicAsset.getTitle();
                break;
            default:
                itemName = null;
        }
        return itemName;
    }

    @Override
    public int getItemViewType(int position) {
        if ("topic_categories".equals(mNavigationItemAsset.getNavigationDestination())) {
            return super.getItemViewType(position);
        }

        // With offset 1, position 0 is the reserved row and position 2 reads mItems.get(1).
        if ((mArrayOffset == 1) && (position == 0)) {
            return 2;
        }

        Listable listable = mItems.get(position - mArrayOffset);
        int viewType;
        if (listable instanceof CategoryInfo) {
            viewType = 0;
        } else {
            viewType = 4;
        }
        return viewType;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Debug.v("viewType: %d", viewType);
        RecyclerView.ViewHolder holder;
        // Types 0 and 2, and any other type, fall through to the superclass builder; only topic
        // rows get a holder here.
        switch (viewType) {
            case 4:
                View topicItemView = mLayoutInflater.inflate(R.layout.topic_item, parent, false);
                holder = new TopicItemHolder(topicItemView);
                break;
            default:
                holder = super.onCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    private class TopicItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        View lock;
        ImageView status;
        TextView title;

        TopicItemHolder(View itemView) {
            super(itemView);
            status = itemView.findViewById(R.id.status);
            title = itemView.findViewById(R.id.title);
            lock = itemView.findViewById(R.id.lock);
        }

        @Override
        public void bind() {
            final int adapterPosition = getAdapterPosition();
            final TopicAsset topicAsset = (TopicAsset)mItems.get(adapterPosition - mArrayOffset);
            final String topicType = topicAsset.getTopicType();
            // Only "Standard" topics, matched case-insensitively, show the status icon; other
            // topic types hide it entirely.
            if ("Standard".equalsIgnoreCase(topicType)) {
                status.setVisibility(View.VISIBLE);
                final String status = topicAsset.getStatus();
                Drawable statusIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_topic_status);
                if (statusIcon != null) {
                    // Viewed topics get the accent colour. Any other status, including null, gets
                    // the faint transparent black.
                    final int colorId = "viewed".equalsIgnoreCase(status) ?
                            R.color.accent_four : R.color.black_10_transparent;
                    // mutate() gives this drawable its own state, so tinting it does not recolour
                    // other icons loaded from the same resource.
                    statusIcon.mutate();
                    statusIcon.setColorFilter(ContextCompat.getColor(mContext, colorId), PorterDuff.Mode.SRC_ATOP);
                }
                this.status.setImageDrawable(statusIcon);
                // The raw status string doubles as the icon's accessibility description.
                this.status.setContentDescription(status);
            } else {
                status.setVisibility(View.GONE);
            }
            title.setText(createBoldSpan(topicAsset.getTitle()));
            lock.setVisibility(topicAsset.isPurchased() ? View.GONE : View.VISIBLE);
            // The click passes the position captured at bind time, and onItemSelected uses it to
            // look the topic up in mItems again.
            itemView.setOnClickListener(view -> onItemSelected(adapterPosition));
        }

        /**
         * Sends analytics and saves a recent search only in the internal search destination. It
         * then hands the whole item list and the chosen topic to startSelectedTopic.
         */
        private void onItemSelected(int selectedAdapterPosition) {
            final int index = selectedAdapterPosition - mArrayOffset;
            Debug.v("index: %d", index);
            final TopicAsset topicAsset = (TopicAsset)mItems.get(index);
            Debug.v("topicAsset: %s", topicAsset);
            sendAnalyticsOnResultClicked(topicAsset.getId(), topicAsset.getType());
            if ("interal_search_reference_topics".equals(mNavigationItemAsset.getNavigationDestination())) {
                UserHelper.addRecentSearch(mContext, new SavedSearch(topicAsset.getId(), topicAsset.getTitle(), "topic"));
            }
            startSelectedTopic(mItems, topicAsset);
        }
    }
}
