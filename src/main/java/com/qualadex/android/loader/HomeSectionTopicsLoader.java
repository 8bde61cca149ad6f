/*
 * Builds the home-screen section for topics by adding one navigation item per topic in the
 * section's category type to the given data. The category type comes from the section's resource
 * id, and the topics are loaded together with the category purchase data. Each topic's purchased
 * flag decides whether its item opens the topic or the upgrade screen. The two counts then go to
 * setupItemData, which sets the section's subtext.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

public class HomeSectionTopicsLoader extends HomeSectionBaseLoader {

    public HomeSectionTopicsLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);

        Debug.v();
    }

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData cachedSectionLoaderData) {
        Debug.v();

        Context context = getContext();
        CategoryTypeAsset categoryTypeAsset =
                AssetHelper.loadCategoryType(context.getContentResolver(), mNavigationItemAsset.getResourceId());

        Debug.v("categoryType: %s", categoryTypeAsset);

        // An unknown category type leaves the cached data unchanged.
        if (categoryTypeAsset != null) {
            int purchasedItemCount = 0;
            int availableItemCount = 0;

            PurchaseOrderHelper.Data data = PurchaseOrderHelper.getPurchaseCategoryData(context);
            for (TopicAsset topicAsset : AssetHelper.loadTopicsForCategoryTypeId(context, categoryTypeAsset.getId(), data)) {
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

                int categoryId = topicAsset.getCategoryId();
                // The purchase state comes from the topic as loaded with the purchase data, not
                // from a lookup made here.
                if (topicAsset.isPurchased()) {
                    navigationItemAsset.setNavigationDestination("topic");
                    navigationItemAsset.setResourceId(topicAsset.getId());
                    // The topic object itself travels with the item, and its category id goes into
                    // the extra ints.
                    navigationItemAsset.setExtraParcelable(topicAsset);
                    navigationItemAsset.setPurchased(true);
                    navigationItemAsset.setExtraInts(new int[] { categoryId });

                    purchasedItemCount++;
                } else {
                    // Unowned topics carry no resource id; the topic id goes only into the upgrade
                    // source string.
                    navigationItemAsset.setNavigationDestination("upgrade");
                    navigationItemAsset.setExtraSource(
                            context.getString(R.string.property_upgrade_screen_source_home_screen_topic_x, topicAsset.getId()));
                    navigationItemAsset.setPurchased(false);

                    availableItemCount++;
                }

                navigationItemAsset.setName(topicAsset.getTitle());
                cachedSectionLoaderData.items.add(navigationItemAsset);
            }

            int size = purchasedItemCount + availableItemCount;
            // Unlike the mnemonics section, every topic yields an item, so size equals the number
            // of topics loaded.
            if (size > 0) {
                setupItemData(mNavigationItemAsset, categoryTypeAsset, size, purchasedItemCount, availableItemCount, true, false, false);
                cachedSectionLoaderData.subtext = mNavigationItemAsset.getExtraString();
            }
        }

        return cachedSectionLoaderData;
    }
}
