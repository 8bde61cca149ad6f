/*
 * Turns each saved user quiz into a navigation item for the custom quiz section. Each item reuses
 * the quiz id as its own id and points to internal_quiz_review. The loader then sets the subtext
 * to the plural item count.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;

/**
 * Home section "custom_quiz": a card per custom quiz the user built, opening its review
 * ("internal_quiz_review", whose loader takes the quiz id as the item's id).
 */
public class HomeSectionCustomQuizLoader extends HomeSectionBaseLoader {

    public HomeSectionCustomQuizLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
    }

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData sectionLoaderData) {
        Debug.v();
        for (UserQuizAsset userQuizAsset : AssetHelper.loadUserQuizzes(getContext().getContentResolver())) {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setId(userQuizAsset.getId());
            navigationItemAsset.setName(userQuizAsset.getName());
            navigationItemAsset.setNavigationDestination("internal_quiz_review");
            // Each card takes the section item's purchased flag rather than any state of its own
            // quiz.
            navigationItemAsset.setPurchased(mNavigationItemAsset.isPurchased());
            sectionLoaderData.items.add(navigationItemAsset);
        }
        // The count is taken after the loop, so an empty quiz list still gets a subtext for zero
        // items.
        int count = sectionLoaderData.items.size();
        sectionLoaderData.subtext = getContext().getResources().getQuantityString(R.plurals.x_items, count, count);
        return sectionLoaderData;
    }
}
