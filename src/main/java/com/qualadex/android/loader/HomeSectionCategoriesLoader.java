/*
 * Loads one home section's category cards. It resolves the category type from the item's resource
 * id and picks the card destination from the item's destination. It then walks the categories
 * loaded for that type and builds a navigation item for each category that is owned or on sale.
 * The counts of both kinds go to setupItemData, which writes the subtext into the section's own
 * navigation item; that subtext is then copied into the result.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.HashSet;

/**
 * Home section of a category list (flashcards, terms, quizzes, web pages): a card per top-level
 * category of the section's category type. An owned category opens its content; one that can be
 * bought opens the upgrade screen; others are left out.
 */
public class HomeSectionCategoriesLoader extends HomeSectionBaseLoader {

    public HomeSectionCategoriesLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
    }

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData sectionLoaderData) {
        Debug.v();
        Context context = getContext();
        CategoryTypeAsset categoryTypeAsset = AssetHelper.loadCategoryType(context.getContentResolver(), mNavigationItemAsset.getResourceId());
        // An unknown category type yields an empty section with a null subtext instead of an
        // error.
        if (categoryTypeAsset == null) {
            return sectionLoaderData;
        }
        String destination = mNavigationItemAsset.getNavigationDestination();
        // Web page and terminology destinations keep their own card destination; any other
        // destination opens flashcards.
        String cardDestination = NavigationDestination.isWebPage(destination) ? "web_pages"
                : NavigationDestination.isTerminology(destination) ? "terminology" : "flashcards";
        PurchaseOrderHelper.Data data = PurchaseOrderHelper.getPurchaseCategoryData(context);
        HashSet<Integer> categoryTypeIds = new HashSet<>();
        categoryTypeIds.add(categoryTypeAsset.getId());
        int purchased = 0;
        int available = 0;
        for (Listable listable : AssetHelper.loadCategories(context.getContentResolver(), categoryTypeIds, "0", null, data.purchasedCategoryIds, false, false)) {
            CategoryAsset categoryAsset = ((CategoryInfo) listable).getAssetAsCategory();
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setName(categoryAsset.getName());
            navigationItemAsset.setExtraParcelable(categoryAsset);
            if (listable.isPurchased()) {
                navigationItemAsset.setNavigationDestination(cardDestination);
                // An owned card carries its category id as the single element of its extra ints.
                navigationItemAsset.setExtraInts(new int[]{categoryAsset.getId()});
                navigationItemAsset.setPurchased(true);
                purchased++;
            } else if (data.availableCategoryIds.contains(categoryAsset.getId())) {
                navigationItemAsset.setNavigationDestination("upgrade");
                // The upgrade card's source string records the section item's id.
                navigationItemAsset.setExtraSource(context.getString(R.string.property_upgrade_screen_source_home_screen_navigation_item_x, mNavigationItemAsset.getId()));
                available++;
            } else {
                // A category that is neither owned nor available gets no card and is not counted.
                continue;
            }
            sectionLoaderData.items.add(navigationItemAsset);
        }
        // With no cards, the subtext stays null and the section item's extra string is not
        // touched. Otherwise the total is purchased plus available: 2 owned and 3 on sale give "2
        // of 5 unlocked", while 4 owned and none on sale give the plain item count of 4.
        if (purchased + available > 0) {
            setupItemData(mNavigationItemAsset, categoryTypeAsset, purchased + available, purchased, available, true, false, false);
            // The subtext is read back from the item that setupItemData has just written.
            sectionLoaderData.subtext = mNavigationItemAsset.getExtraString();
        }
        return sectionLoaderData;
    }
}
