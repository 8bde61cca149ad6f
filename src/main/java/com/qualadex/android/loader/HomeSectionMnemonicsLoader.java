/*
 * Builds the home-screen section for mnemonics by adding one navigation item per mnemonic in the
 * section's category type, and fills the data object it is given rather than making a new one. It
 * looks up the category type from the section's resource id, reads the purchased and available
 * category ids, then queries the mnemonic full-text table for that type. Each row becomes either
 * an opening item or an upgrade item, and the two counts feed setupItemData, which fills the
 * section's summary text. Every item then carries the ids of all purchased mnemonics.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.google.common.primitives.Ints;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

public class HomeSectionMnemonicsLoader extends HomeSectionBaseLoader {

    public HomeSectionMnemonicsLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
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

        // An unknown category type returns the cached data untouched, so no items or subtext are
        // added.
        if (categoryTypeAsset != null) {
            PurchaseOrderHelper.Data data = PurchaseOrderHelper.getPurchaseCategoryData(context);

            int size = 0;
            int purchasedItemCount = 0;
            int availableItemCount = 0;
            ArrayList<Integer> purchasedMnemonicIds = new ArrayList<>();

            // The "%" term matches every mnemonic in the category type, and rows come back ordered
            // by number, then by title ignoring case.
            Cursor cursor = context.getContentResolver().query(
                    DatabaseContract.MnemonicsFts.buildMnemonicFtsWithCategoriesUri("%", String.valueOf(categoryTypeAsset.getId())),
                    MnemonicAsset.PROJECTION_FTS,
                    null,
                    null,
                    "mnemonics.number, mnemonics.title COLLATE NOCASE");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MnemonicAsset mnemonicAsset = new MnemonicAsset(cursor);

                    NavigationItemAsset navigationItemAsset = null;
                    // Purchase takes priority over availability; a mnemonic whose category is in
                    // neither set gets no item at all.
                    if (data.purchasedCategoryIds.contains(mnemonicAsset.getCategoryId())) {
                        navigationItemAsset = new NavigationItemAsset();
                        navigationItemAsset.setNavigationDestination("internal_mnemonic_viewpager");
                        navigationItemAsset.setResourceId(mnemonicAsset.getId());
                        navigationItemAsset.setPurchased(true);
                        purchasedItemCount++;
                        purchasedMnemonicIds.add(mnemonicAsset.getId());
                    } else if (data.availableCategoryIds.contains(mnemonicAsset.getCategoryId())) {
                        navigationItemAsset = new NavigationItemAsset();
                        navigationItemAsset.setNavigationDestination("upgrade");
                        navigationItemAsset.setExtraSource(
                                context.getString(R.string.property_upgrade_screen_source_home_screen_mnemonic_x, mnemonicAsset.getId()));
                        navigationItemAsset.setPurchased(false);
                        availableItemCount++;
                    }

                    if (navigationItemAsset != null) {
                        navigationItemAsset.setName(mnemonicAsset.getTitle());
                        cachedSectionLoaderData.items.add(navigationItemAsset);
                    }
                }

                cursor.close();

                // size stays 0 when the query returns no cursor, which skips the summary step
                // below.
                size = purchasedItemCount + availableItemCount;
            }

            // With 3 purchased and 2 available mnemonics, size is 5 and the section shows 3 of 5
            // as owned.
            if (size > 0) {
                setupItemData(mNavigationItemAsset, categoryTypeAsset, size, purchasedItemCount, availableItemCount, true, false, false);
                cachedSectionLoaderData.subtext = mNavigationItemAsset.getExtraString();

                // The raw cast lets the items list be walked as navigation items. Every entry,
                // upgrade ones included, gets the same array, so purchased ids 4 and 9 give each
                // item {4, 9}.
                for (NavigationItemAsset navigationItemAsset : (ArrayList<NavigationItemAsset>) (ArrayList) cachedSectionLoaderData.items) {
                    navigationItemAsset.setExtraInts(Ints.toArray(purchasedMnemonicIds));
                }
            }
        }

        return cachedSectionLoaderData;
    }
}
