/*
 * Extends CategoriesItemAdapter over the same listables that the navigation item holds.
 * CategoriesSection rows keep the parent's view types, holders and binding; every other row
 * becomes VIEW_TYPE_RESULT with a ResultHolder. A tap on a result goes through open. Topics go to
 * startSelectedTopic with the whole list, and locked non-topics go to the upgrade screen. Owned
 * mnemonics go to startMnemonicPager; any other owned asset goes to FragmentFactory with a
 * ProgressMeterData that carries its index.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

/**
 * The matches of one tabbed-search group (the item's listables): the section rows of the category
 * lists, and a row per mnemonic, flashcard or term and topic with a lock when not owned. A tap
 * opens a topic as the topic lists do; an owned mnemonic or card opens the pager over the owned
 * matches of its kind, a locked one the upgrade screen.
 */
public class SearchResultsAdapter extends CategoriesItemAdapter {

    /**
     * Every view type other than this one is passed to the parent, so it must differ from any type
     * the parent returns for sections.
     */
    private static final int VIEW_TYPE_RESULT = 7;

    /**
     * The same list the parent was given, so positions here and in the parent refer to the same
     * rows.
     */
    private final ArrayList<Listable> mListables;

    public SearchResultsAdapter(@NonNull Context context, FragmentManager fragmentManager, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, fragmentManager, navigationItemAsset, navigationItemAsset.getListables());
        Debug.v();
        mListables = navigationItemAsset.getListables();
    }

    @Override
    public int getItemViewType(int position) {
        // Sections take the parent's type; every other listable is a result row.
        return mListables.get(position) instanceof CategoriesSection ? super.getItemViewType(position) : VIEW_TYPE_RESULT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != VIEW_TYPE_RESULT) {
            return super.onCreateViewHolder(parent, viewType);
        }
        // Reuses the category row layout, which has the title and lock views the holder needs.
        return new ResultHolder(mLayoutInflater.inflate(R.layout.category_item, parent, false));
    }

    @SuppressWarnings("unchecked")
    private void open(@NonNull Listable listable) {
        Asset asset = listable.getModel();
        Debug.v("asset: %s", asset);
        if (asset instanceof TopicAsset) {
            // A topic opens whether or not it is owned, and gets the whole match list, sections
            // included.
            startSelectedTopic(mListables, (TopicAsset) asset);
        } else if (!listable.isPurchased()) {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setNavigationDestination("upgrade");
            FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
        } else {
            ArrayList<BaseAsset> owned = new ArrayList<>();
            for (Listable match : mListables) {
                // Exact class equality, so only matches of the tapped asset's own class are
                // gathered; the BaseAsset cast expects each such listable to be an asset itself.
                if (match.getClass() == asset.getClass() && match.isPurchased()) {
                    owned.add((BaseAsset) match);
                }
            }
            if (asset instanceof MnemonicAsset) {
                // The unchecked cast holds because every entry in owned matched the mnemonic's
                // class.
                startMnemonicPager((ArrayList<MnemonicAsset>) (ArrayList<?>) owned, (MnemonicAsset) asset);
            } else {
                // The meter's total is the number of owned matches of this kind; every other
                // counter starts at zero.
                ProgressMeterData progressMeterData = new ProgressMeterData(mContext, owned.size(), 0, 0, 0, 0, 0, false, 0, null);
                // Example: the matches are topic, owned card A, locked card, owned card B. Tapping
                // B gives owned [A, B] and index 1.
                progressMeterData.setIndex(owned.indexOf(asset));
                // Opens with this group's navigation item over only the owned matches.
                FragmentFactory.setFragment((Activity) mContext, mNavigationItemAsset, owned, progressMeterData);
            }
        }
    }

    private class ResultHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView title;
        View lock;

        ResultHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            lock = view.findViewById(R.id.lock);
        }

        @Override
        public void bind() {
            final Listable listable = mListables.get(getAdapterPosition());
            Asset asset = listable.getModel();
            // A mnemonic or topic shows its title; anything else is cast to FlashcardAsset and
            // shows its question, so other asset kinds would throw here.
            title.setText(asset instanceof MnemonicAsset ? ((MnemonicAsset) asset).getTitle()
                    : asset instanceof TopicAsset ? ((TopicAsset) asset).getTitle() : ((FlashcardAsset) asset).getQuestion());
            // The lock shows exactly when the match is not owned.
            lock.setVisibility(listable.isPurchased() ? View.GONE : View.VISIBLE);
            itemView.setOnClickListener(v -> open(listable));
        }
    }
}
