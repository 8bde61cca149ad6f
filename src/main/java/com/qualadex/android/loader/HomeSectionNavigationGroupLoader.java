/*
 * Adds the navigation items of the group named by the section's resource id to the given section
 * data, with ownership already resolved by AssetHelper. Any item not owned is turned into an
 * upgrade link whose source string carries the item's id.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class HomeSectionNavigationGroupLoader extends HomeSectionBaseLoader {

    public HomeSectionNavigationGroupLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);

        Debug.v();
    }

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData cachedSectionLoaderData) {
        Debug.v();

        Context context = getContext();
        ArrayList<NavigationItemAsset> navigationItemAssets = AssetHelper.loadNavigationItemsByGroupIdWithOwnership(getContext(), mNavigationItemAsset.getResourceId(), null);

        for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
            // Owned items keep the destination they were loaded with, and only unowned ones are
            // redirected.
            if (!navigationItemAsset.isPurchased()) {
                navigationItemAsset.setNavigationDestination("upgrade");
                navigationItemAsset.setExtraSource(context.getString(
                        R.string.property_upgrade_screen_source_home_screen_navigation_item_x, navigationItemAsset.getId()));
            }
        }

        // Items are appended after any entries already in the cached data.
        cachedSectionLoaderData.items.addAll(navigationItemAssets);

        return cachedSectionLoaderData;
    }

}
