/*
 * Builds the home screen section for the attachments of one category type. Each attachment of a
 * supported media type becomes a navigation item: purchased ones open the attachment, ones that
 * can be bought lead to the upgrade screen, and the rest are left out. Audio and video items get a
 * name and duration, and Humankit items get a title. When at least one item was added,
 * setupItemData is called with the counts, and the section subtext is then read from the
 * navigation item's extra string.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;

public class HomeSectionAttachmentsLoader extends HomeSectionBaseLoader {

    public HomeSectionAttachmentsLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
        Debug.v();
    }

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData sectionLoaderData) {
        Debug.v();

        Context context = getContext();

        // Now load data specific to this section.
        CategoryTypeAsset categoryTypeAsset = AssetHelper.loadCategoryType(context.getContentResolver(),
                mNavigationItemAsset.getResourceId());
        Debug.v("categoryType: %s", categoryTypeAsset);
        if (categoryTypeAsset != null) {
            String navigationDestination;
            NavigationItemAsset navigationItemAsset;
            int totalAvailableCount = 0;
            int totalPaidCount = 0;

            PurchaseOrderHelper.Data purchaseAttachmentData = PurchaseOrderHelper.getPurchaseAttachmentData(context);

            // navigationItemAsset is assigned on every branch below, so no item from a previous
            // attachment carries over.
            for (AttachmentAsset attachmentAsset : AssetHelper.loadAttachmentsForCategoryTypeId(context.getContentResolver(), categoryTypeAsset.getId())) {

                // Only support certain media types for now.
                if (MediaHelper.isCategoriesSupportedMediaType(attachmentAsset.getContentContentType())) {

                    // Check to see if this is a purchased attachment.
                    if (purchaseAttachmentData.purchasedAttachmentsIds.contains(attachmentAsset.getId())) {
                        navigationDestination = "attachment";
                        navigationItemAsset = new NavigationItemAsset();
                        navigationItemAsset.setNavigationDestination(navigationDestination);
                        navigationItemAsset.setExtraParcelable(attachmentAsset);
                        // The resource id and the attachment as a parcelable extra are set only
                        // for purchased items. Upgrade items instead carry a source string built
                        // from the attachment id.
                        navigationItemAsset.setResourceId(attachmentAsset.getId());
                        navigationItemAsset.setPurchased(true);
                        totalAvailableCount++;
                    }
                    // Check to see if this is a paid (but not purchased) attachment.
                    else if (purchaseAttachmentData.availableAttachmentsIds.contains(attachmentAsset.getId())) {
                        navigationDestination = "upgrade";
                        navigationItemAsset = new NavigationItemAsset();
                        navigationItemAsset.setNavigationDestination(navigationDestination);
                        navigationItemAsset.setExtraSource(context.getString(R.string.property_upgrade_screen_source_home_screen_attachment_x, attachmentAsset.getId()));
                        navigationItemAsset.setPurchased(false);
                        totalPaidCount++;
                    }
                    else {
                        // Neither purchased nor available for purchase.
                        navigationItemAsset = null;
                    }
                }
                else {
                    // This is a media type we do not yet support.
                    navigationItemAsset = null;
                }

                if (navigationItemAsset != null) {
                    String name = null;
                    String duration = null;
                    String contentContentType = attachmentAsset.getContentContentType();
                    // Other supported types get a null name and duration, and both are still
                    // written to the item.
                    if (MediaHelper.isMediaTypeAudio(contentContentType) || MediaHelper.isMediaTypeVideo(contentContentType)) {
                        name = attachmentAsset.getName();
                        duration = Utils.getAttachmentDurationString(attachmentAsset.getContentMeta());
                    }
                    else if (MediaHelper.isMediaTypeHumankit(contentContentType)) {
                        name = attachmentAsset.getContentMetaAsHumankit().getContentTitle();
                    }

                    navigationItemAsset.setName(name);
                    navigationItemAsset.setExtraString(duration);

                    // Finally, add this item.
                    sectionLoaderData.items.add(navigationItemAsset);
                }
            }

            Debug.v("totalAvailableCount: %d, totalPaidCount: %d", totalAvailableCount, totalPaidCount);

            // Only purchased and buyable items are counted. For example, 2 purchased and 1 buyable
            // give a total of 3, passed as total 3, available 2 and paid 1. With a total of 0,
            // setupItemData is not called and the subtext is left as it came in.
            int totalCount = totalAvailableCount + totalPaidCount;
            if (totalCount > 0) {
                boolean userQuiz = false;
                boolean progress = true;
                setupItemData(mNavigationItemAsset, categoryTypeAsset, totalCount, totalAvailableCount, totalPaidCount, progress, userQuiz, false);
                sectionLoaderData.subtext = mNavigationItemAsset.getExtraString();
            }
        }

        return sectionLoaderData;
    }
}
