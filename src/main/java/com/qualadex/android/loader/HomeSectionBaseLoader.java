package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Base of the loaders of one home section: a subclass turns its content into the section's card
 * items and may set the section's subtext. It loads again at every start, so a quiz built or a
 * card studied on another screen shows when home comes back.
 */
public abstract class HomeSectionBaseLoader extends AsyncTaskLoader<HomeSectionBaseLoader.SectionLoaderData> {

    /**
     * The cards of a section and the line under its title.
     */
    public static class SectionLoaderData {
        public ArrayList<Asset> items = new ArrayList<>();
        public String subtext;
    }

    protected NavigationItemAsset mNavigationItemAsset;

    public HomeSectionBaseLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);
        mNavigationItemAsset = navigationItemAsset;
    }

    abstract SectionLoaderData loadSectionData(SectionLoaderData sectionLoaderData);

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public SectionLoaderData loadInBackground() {
        Debug.v("navigationItem: %s", mNavigationItemAsset);
        return loadSectionData(new SectionLoaderData());
    }

    /**
     * Writes the section's subtext into the navigation item's extra string: how many of the
     * section's items are unlocked, or just how many there are when all of them are.
     */
    void setupItemData(@NonNull NavigationItemAsset navigationItemAsset, @NonNull CategoryTypeAsset categoryTypeAsset, int total,
                       int purchased, int available, boolean progress, boolean userQuiz, boolean reference) {
        Debug.v("categoryType: %s, total: %d, purchased: %d, available: %d", categoryTypeAsset, total, purchased, available);
        Context context = getContext();
        navigationItemAsset.setExtraString(purchased < total
                ? context.getString(R.string.x_of_x_unlocked, purchased, total)
                : context.getResources().getQuantityString(R.plurals.x_items, total, total));
    }
}
