/*
 * Binds a category screen's rows and turns taps into navigation. Each holder reads its row back
 * from the adapter by position, and a category row's tap goes through openCategory, which builds a
 * NavigationItemAsset from the screen's own item and hands it to FragmentFactory.setFragment.
 * startMnemonicPager and startSelectedTopic do the same for subclasses, also passing the list to
 * page through and a ProgressMeterData with its size and starting index. The rows come from the
 * constructor and can later be replaced by setCategoryInfos.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

/**
 * The list of a category screen: section titles (view type 1) and category rows (view type 0).
 * A tap on an owned category opens its sub-categories on the same screen, or its content list
 * (mnemonics, topics); a locked one opens the upgrade screen. Subclasses add their own view types
 * (2 and 4 to 6; 3 is the mnemonic list's) and open the mnemonic and topic pagers through this class.
 */
public class CategoriesItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_CATEGORY = 0;
    private static final int VIEW_TYPE_SECTION = 1;

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected FragmentManager mFragmentManager;
    /**
     * The screen's own item: the base that openCategory and startMnemonicPager build their items
     * from, and its destination decides where an owned leaf category leads.
     */
    protected NavigationItemAsset mNavigationItemAsset;
    private ArrayList<Listable> mCategoryInfos = new ArrayList<>();

    /**
     * @param categoryInfos the rows to start with, or null to start empty.
     */
    public CategoriesItemAdapter(@NonNull Context context, @Nullable FragmentManager fragmentManager,
                                 @NonNull NavigationItemAsset navigationItemAsset, @Nullable ArrayList<Listable> categoryInfos) {
        Debug.v();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mFragmentManager = fragmentManager;
        mNavigationItemAsset = navigationItemAsset;
        if (categoryInfos != null) {
            // The given list itself is kept, not a copy.
            mCategoryInfos = categoryInfos;
        }
    }

    /**
     * The category screen's rows, as its category loader delivers them.
     */
    public void setCategoryInfos(@NonNull ArrayList<Listable> categoryInfos) {
        Debug.v("categoryInfos: %d", categoryInfos.size());
        mCategoryInfos = categoryInfos;
        // Every row is rebound, since no finer change is reported.
        notifyDataSetChanged();
    }

    CategoryInfo getCategoryInfoAtPosition(int position) {
        // The cast means any row read through here must be a CategoryInfo; SectionHolder narrows
        // it further to CategoriesSection.
        return (CategoryInfo) mCategoryInfos.get(position);
    }

    @Override
    public int getItemCount() {
        return mCategoryInfos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any row that is not a CategoriesSection is drawn as a category, unless a subclass
        // overrides this.
        return mCategoryInfos.get(position) instanceof CategoriesSection ? VIEW_TYPE_SECTION : VIEW_TYPE_CATEGORY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SECTION) {
            return new SectionHolder(mLayoutInflater.inflate(R.layout.category_row_section, parent, false));
        }
        return new CategoryHolder(mLayoutInflater.inflate(R.layout.category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders that do not implement ViewHolderBinder are not bound here.
        if (holder instanceof ViewHolderBinder) {
            ((ViewHolderBinder) holder).bind();
        }
    }

    private void openCategory(@NonNull CategoryInfo categoryInfo) {
        CategoryAsset categoryAsset = categoryInfo.getAssetAsCategory();
        Debug.v("category: %d", categoryAsset.getId());
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mNavigationItemAsset);
        // A locked category drops the built item and leads to a fresh one carrying only the
        // upgrade destination.
        if (!categoryInfo.isPurchased()) {
            navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setNavigationDestination("upgrade");
        } else if (categoryInfo.hasSubCategories) {
            // The same screen one level down: the category is the parent of the rows.
            navigationItemAsset.setExtraInt(categoryAsset.getId());
        } else {
            // A leaf category leads to its content list: the resource id carries the category's
            // type, the extra ints its id, and the name titles the new screen.
            navigationItemAsset.setResourceId(categoryAsset.getCategoryTypeId());
            // Example: on a "mnemonic_categories" screen, an owned leaf with id 12 and type 3
            // gives destination "mnemonics", resource id 3 and extra ints [12]; on a
            // "topic_categories" screen the resource id goes back to 0. Any other destination is
            // kept as it is.
            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "mnemonic_categories":
                    navigationItemAsset.setNavigationDestination("mnemonics");
                    break;
                case "topic_categories":
                    navigationItemAsset.setNavigationDestination("topics");
                    // TopicsLoader lists a whole category type when given one: no type, so it
                    // lists this category's topics.
                    navigationItemAsset.setResourceId(0);
                    break;
            }
            navigationItemAsset.setExtraInts(new int[]{categoryAsset.getId()});
            navigationItemAsset.setName(categoryAsset.getName());
        }
        // mContext must be an Activity, or this cast throws; the same holds for the other calls to
        // setFragment.
        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
    }

    /**
     * Opens the mnemonic pager on the given mnemonic, paging through the whole list.
     */
    void startMnemonicPager(@NonNull ArrayList<MnemonicAsset> mnemonics, @NonNull MnemonicAsset mnemonic) {
        Debug.v("mnemonic: %d", mnemonic.getId());
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mNavigationItemAsset);
        navigationItemAsset.setNavigationDestination("internal_mnemonic_viewpager");
        navigationItemAsset.setResourceId(mnemonic.getId());
        navigationItemAsset.setExtraString(mNavigationItemAsset.getName());
        // The list's size is passed, and the other values are left at zero, false or null.
        // Example: five mnemonics with the third one tapped give size 5 and index 2, while a
        // mnemonic missing from the list gives index -1.
        ProgressMeterData progressMeterData = new ProgressMeterData(mContext, mnemonics.size(), 0, 0, 0, 0, 0, false, 0, null);
        progressMeterData.setIndex(mnemonics.indexOf(mnemonic));
        // The pager gets its own copy of the list, so later changes to the caller's list do not
        // reach it.
        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset, new ArrayList<>(mnemonics), progressMeterData);
    }

    /**
     * Opens a topic: a locked one opens the upgrade screen, a reference topic its own page, any
     * other the topic pager over the owned, non-reference topics of the list.
     */
    void startSelectedTopic(@NonNull ArrayList<Listable> items, @NonNull TopicAsset topicAsset) {
        Debug.v("topic: %d", topicAsset.getId());
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        if (!topicAsset.isPurchased()) {
            navigationItemAsset.setNavigationDestination("upgrade");
            FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
        } else if ("Reference".equalsIgnoreCase(topicAsset.getTopicType())) {
            navigationItemAsset.setNavigationDestination("topic");
            navigationItemAsset.setResourceId(topicAsset.getId());
            navigationItemAsset.setExtraString(topicAsset.getTitle());
            navigationItemAsset.setPurchased(true);
            FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
        } else {
            // Example: with owned T1, reference T2, locked T3 and owned T4 in the list, tapping T4
            // pages over [T1, T4] from index 1. The tapped topic passes the same filter, so its
            // index is found whenever it is in items.
            ArrayList<TopicAsset> topics = new ArrayList<>();
            for (Listable listable : items) {
                if (listable instanceof TopicAsset && listable.isPurchased()
                        && !"Reference".equalsIgnoreCase(((TopicAsset) listable).getTopicType())) {
                    topics.add((TopicAsset) listable);
                }
            }
            ProgressMeterData progressMeterData = new ProgressMeterData(mContext, topics.size(), 0, 0, 0, 0, 0, false, 0, null);
            progressMeterData.setIndex(topics.indexOf(topicAsset));
            // Unlike the other branches, the screen's own item is passed unchanged.
            FragmentFactory.setFragment((Activity) mContext, mNavigationItemAsset, topics, progressMeterData);
        }
    }

    class SectionHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView section;

        SectionHolder(View view) {
            super(view);
            section = view.findViewById(R.id.section);
        }

        @Override
        public void bind() {
            section.setText(((CategoriesSection) getCategoryInfoAtPosition(getAdapterPosition())).getTitle());
        }
    }

    class CategoryHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView title;
        ImageView lock;

        CategoryHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            lock = view.findViewById(R.id.lock);
        }

        @Override
        public void bind() {
            final CategoryInfo categoryInfo = getCategoryInfoAtPosition(getAdapterPosition());
            title.setText(categoryInfo.getAssetAsCategory().getName());
            // The lock shows on categories that are not owned; tapping them still works and leads
            // to the upgrade screen.
            lock.setVisibility(categoryInfo.isPurchased() ? View.GONE : View.VISIBLE);
            // The listener is set again on each bind, so it captures the row shown now and not one
            // from before the view was recycled.
            itemView.setOnClickListener(v -> openCategory(categoryInfo));
        }
    }
}
