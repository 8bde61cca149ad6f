/*
 * Splits the purchase orders of one type into owned and not owned, gathers their content ids into
 * sets, and uses those sets to regroup list rows. getPurchaseData loads the orders and fills a
 * Data; the four public getPurchase*Data methods make the same call with the app's order type.
 * sortListablesAddSections then takes that Data and rewrites a list in place: it sets each row's
 * purchased flag and orders the rows as owned rows, then one titled section per unowned order,
 * then the rest. An order is owned when it is free or holds a receipt whose expiry is 0 or still
 * in the future.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.App;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.Listable;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.MonographAsset;
import com.qualadex.android.model.MonographDrugNameInfo;
import com.qualadex.android.model.ParentCategoryInfo;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out what the user owns and what can be bought. An order is owned when it is free or has
 * a receipt that has not expired; its content ids are then purchased. The ids of orders not
 * owned are available (to buy), unless also purchased.
 */
public class PurchaseOrderHelper {

    /**
     * The ownership of the app's purchase order type.
     */
    public static class Data {
        /**
         * The order type the sets were built for; null when they cover orders of every type.
         */
        public String purchaseOrderTypeName;
        /** The orders not owned, by level. */
        public ArrayList<PurchaseOrderAsset> availableOrderAssets = new ArrayList<>();
        /**
         * Ids from owned orders; an id listed by several orders is kept once.
         */
        public HashSet<Integer> purchasedCategoryIds = new HashSet<>();
        /**
         * Ids from unowned orders, minus any id that is also purchased. Monographs and topics have
         * no available set, because sorting finds their orders through availableOrderAssets
         * instead.
         */
        public HashSet<Integer> availableCategoryIds = new HashSet<>();
        public HashSet<Integer> purchasedAttachmentsIds = new HashSet<>();
        public HashSet<Integer> availableAttachmentsIds = new HashSet<>();
        public HashSet<Integer> purchasedMonographIds = new HashSet<>();
        public HashSet<Integer> purchasedTopicIds = new HashSet<>();
    }

    /**
     * All four public getters return the same data, built fresh on each call.
     */
    public static Data getPurchaseCategoryData(@NonNull Context context) {
        return getPurchaseData(context.getContentResolver(), App.getInstance(context).getPurchaseOrderTypeName());
    }

    public static Data getPurchaseAttachmentData(@NonNull Context context) {
        return getPurchaseData(context.getContentResolver(), App.getInstance(context).getPurchaseOrderTypeName());
    }

    public static Data getPurchaseMonographData(@NonNull Context context) {
        return getPurchaseData(context.getContentResolver(), App.getInstance(context).getPurchaseOrderTypeName());
    }

    public static Data getPurchaseTopicData(@NonNull Context context) {
        return getPurchaseData(context.getContentResolver(), App.getInstance(context).getPurchaseOrderTypeName());
    }

    /**
     * @param purchaseOrderTypeName null counts the orders of every type.
     */
    @NonNull
    static Data getPurchaseData(@NonNull ContentResolver contentResolver, @Nullable String purchaseOrderTypeName) {
        Debug.v("type: %s", purchaseOrderTypeName);
        Data data = new Data();
        data.purchaseOrderTypeName = purchaseOrderTypeName;
        List<PurchaseOrderAsset> purchaseOrders = AssetHelper.loadAllPurchaseOrders(contentResolver, purchaseOrderTypeName);
        for (PurchaseOrderAsset purchaseOrder : purchaseOrders) {
            // An owned order adds all four kinds of ids; an unowned one adds only category and
            // attachment ids.
            if (isOwned(purchaseOrder)) {
                addAll(data.purchasedCategoryIds, purchaseOrder.getCategoryIds());
                addAll(data.purchasedAttachmentsIds, purchaseOrder.getAttachmentIds());
                addAll(data.purchasedMonographIds, purchaseOrder.getMonographIds());
                addAll(data.purchasedTopicIds, purchaseOrder.getTopicIds());
            } else {
                data.availableOrderAssets.add(purchaseOrder);
                addAll(data.availableCategoryIds, purchaseOrder.getCategoryIds());
                addAll(data.availableAttachmentsIds, purchaseOrder.getAttachmentIds());
            }
        }
        // Example: owned order A lists category 5 and unowned order B lists 5 and 6, so the
        // available category ids end up as {6}.
        data.availableCategoryIds.removeAll(data.purchasedCategoryIds);
        data.availableAttachmentsIds.removeAll(data.purchasedAttachmentsIds);
        return data;
    }

    static boolean isOwned(@NonNull PurchaseOrderAsset purchaseOrder) {
        PurchaseReceiptAsset receipt = purchaseOrder.getPurchaseReceipt();
        // A free order counts as owned even without a receipt.
        return purchaseOrder.isFree() || (receipt != null && !isExpired(receipt));
    }

    static boolean isExpired(@NonNull PurchaseReceiptAsset receipt) {
        // An expiry of 0 means the receipt never expires; otherwise the expiry is compared with
        // the current time in epoch milliseconds.
        return receipt.getExpiresAt() != 0 && receipt.getExpiresAt() < System.currentTimeMillis();
    }

    public static void sortListablesAddSections(@NonNull ArrayList<Listable> listables, @NonNull Data data) {
        sortListablesAddSections(listables, data, null, false, false);
    }

    /**
     * Puts the owned rows first, then the rows each available order unlocks (lowest level first)
     * under a section named after the order, then rows nothing unlocks. Sets each row's purchased
     * flag. Without a comparator rows keep their order inside a group.
     *
     * @param keepParent    a ParentCategoryInfo first in the list stays first.
     * @param sortSubcategories the sub-categories of each category row are ordered the same way,
     *                      without sections.
     */
    public static void sortListablesAddSections(@NonNull ArrayList<Listable> listables, @NonNull Data data, @Nullable Comparator<Listable> comparator,
                                                boolean keepParent, boolean sortSubcategories) {
        Debug.v("size: %d", listables.size());
        Listable parent = null;
        // The parent row is taken out so it is neither grouped nor sorted, and is put back at the
        // head once the list is rebuilt.
        if (keepParent && !listables.isEmpty() && listables.get(0) instanceof ParentCategoryInfo) {
            parent = listables.remove(0);
        }
        ArrayList<Listable> owned = new ArrayList<>();
        // A LinkedHashMap keeps the sections in the same order as availableOrderAssets.
        Map<PurchaseOrderAsset, ArrayList<Listable>> available = new LinkedHashMap<>();
        for (PurchaseOrderAsset purchaseOrder : data.availableOrderAssets) {
            available.put(purchaseOrder, new ArrayList<>());
        }
        ArrayList<Listable> neither = new ArrayList<>();
        for (Listable listable : listables) {
            // Old section headers are dropped here and rebuilt below, so sorting an already sorted
            // list does not double them.
            if (listable instanceof CategoriesSection) {
                continue;
            }
            if (sortSubcategories && listable instanceof CategoryInfo) {
                CategoryInfo categoryInfo = (CategoryInfo) listable;
                ArrayList<Listable> subcategories = new ArrayList<>();
                ArrayList<Listable> lockedSubcategories = new ArrayList<>();
                // Sub-categories are split into purchased and locked, each part is sorted, and the
                // locked ones follow the purchased ones with no sections.
                for (Listable subcategory : categoryInfo.subcategoryInfos) {
                    subcategory.setPurchased(isPurchased(subcategory, data));
                    (subcategory.isPurchased() ? subcategories : lockedSubcategories).add(subcategory);
                }
                // sorted returns the list it was given, so this appends the locked part to the
                // purchased list itself.
                sorted(subcategories, comparator).addAll(sorted(lockedSubcategories, comparator));
                categoryInfo.subcategoryInfos = subcategories;
            }
            // The flag is set again on every call, so rows reflect the Data passed in, not an
            // earlier one.
            listable.setPurchased(isPurchased(listable, data));
            ArrayList<Listable> group = neither;
            if (listable.isPurchased()) {
                group = owned;
            } else {
                // The first unowned order whose ids include the row wins, so a row unlocked by two
                // orders appears only under the earlier one.
                for (PurchaseOrderAsset purchaseOrder : data.availableOrderAssets) {
                    if (contains(unlockedIds(listable, purchaseOrder), ownershipId(listable))) {
                        group = available.get(purchaseOrder);
                        break;
                    }
                }
            }
            // A row no unowned order unlocks stays in the neither group.
            group.add(listable);
        }
        listables.clear();
        if (parent != null) {
            listables.add(parent);
        }
        listables.addAll(sorted(owned, comparator));
        for (Map.Entry<PurchaseOrderAsset, ArrayList<Listable>> entry : available.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                // A header is added only for orders that unlock at least one row, titled with the
                // order's name.
                listables.add(new CategoriesSection(entry.getKey().getName()));
                listables.addAll(sorted(entry.getValue(), comparator));
            }
        }
        listables.addAll(sorted(neither, comparator));
    }

    /**
     * Sorts in place and returns the same list; a null comparator leaves the rows in the order
     * they were added.
     */
    private static ArrayList<Listable> sorted(ArrayList<Listable> listables, @Nullable Comparator<Listable> comparator) {
        if (comparator != null) {
            listables.sort(comparator);
        }
        return listables;
    }

    /**
     * Topics are checked against the topic ids, monographs and drug names against the monograph
     * ids, and every other row against the category ids.
     */
    private static boolean isPurchased(Listable listable, Data data) {
        if (listable instanceof TopicAsset) {
            return data.purchasedTopicIds.contains(ownershipId(listable));
        } else if (listable instanceof MonographAsset || listable instanceof MonographDrugNameInfo) {
            return data.purchasedMonographIds.contains(ownershipId(listable));
        }
        return data.purchasedCategoryIds.contains(ownershipId(listable));
    }

    /**
     * The id an order lists for this row: the topic or monograph itself, else its category.
     */
    private static int ownershipId(Listable listable) {
        // Mnemonics and flashcards are owned through their category, so a mnemonic in category 12
        // counts as purchased when 12 is a purchased category id.
        if (listable instanceof MnemonicAsset) {
            return ((MnemonicAsset) listable).getCategoryId();
        } else if (listable instanceof FlashcardAsset) {
            return ((FlashcardAsset) listable).getCategoryId();
        }
        return listable.getModel().getId();
    }

    /**
     * Picks the same kind of id as isPurchased, so a row's ownershipId is always compared with ids
     * of its own kind.
     */
    private static int[] unlockedIds(Listable listable, PurchaseOrderAsset purchaseOrder) {
        if (listable instanceof TopicAsset) {
            return purchaseOrder.getTopicIds();
        } else if (listable instanceof MonographAsset || listable instanceof MonographDrugNameInfo) {
            return purchaseOrder.getMonographIds();
        }
        return purchaseOrder.getCategoryIds();
    }

    /**
     * A null array contains nothing; otherwise the array is scanned in order.
     */
    private static boolean contains(@Nullable int[] ids, int id) {
        if (ids != null) {
            for (int value : ids) {
                if (value == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null array means the order lists no ids of that kind; the set ignores repeats.
     */
    private static void addAll(HashSet<Integer> ids, @Nullable int[] values) {
        if (values != null) {
            for (int value : values) {
                ids.add(value);
            }
        }
    }
}
