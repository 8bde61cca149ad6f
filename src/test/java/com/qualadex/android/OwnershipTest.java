/*
 * Checks how ownership is derived from the seed and from receipts. PurchaseOrderHelper splits
 * category ids into a purchased set and an available set, UserHelper reports an upgrade status,
 * and AssetHelper lists owned navigation items. Each test inserts rows through the content
 * resolver and then reads the helpers back, so the assertions reflect the database after those
 * inserts. App.destroy() runs before every test, ahead of any helper call. TimePeriod day counting
 * is checked on its own.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.qualadex.android.model.App;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Owned, purchasable or neither, as the seed's free order and two paid plans (monthly, then the
 * higher yearly) give it, and as receipts change it.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnershipTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        App.destroy();
    }

    /**
     * Inserts one purchase_receipts row. expiresAt is compared in epoch milliseconds, since the
     * tests derive it from System.currentTimeMillis. The receipt text follows from the order id,
     * so order 2 gives "receipt-2".
     */
    private void receipt(int purchaseOrderId, boolean trial, long expiresAt) {
        ContentValues values = new ContentValues();
        values.put("purchase_order_id", purchaseOrderId);
        values.put("is_trial_mode", trial);
        values.put("expires_at", expiresAt);
        values.put("platform_receipt", "receipt-" + purchaseOrderId);
        mContext.getContentResolver().insert(DatabaseContract.buildTableUri("purchase_receipts"), values);
    }

    @Test
    public void freeContentIsOwnedAndPaidPlansArePurchasable() {
        // Category 99 is linked to no plan, so it must land in neither set. Seed category 10 is
        // owned with no receipt at all, and seed category 13 is purchasable.
        ContentValues category = new ContentValues();
        category.put("id", 99);
        category.put("category_type_id", 1);
        category.put("name", "In no plan");
        mContext.getContentResolver().insert(DatabaseContract.buildTableUri("categories"), category);

        PurchaseOrderHelper.Data data = PurchaseOrderHelper.getPurchaseCategoryData(mContext);
        assertTrue(data.purchasedCategoryIds.contains(10));
        assertTrue(data.availableCategoryIds.contains(13));
        assertFalse(data.purchasedCategoryIds.contains(99) || data.availableCategoryIds.contains(99));
        // Exactly two orders are on offer, the two paid plans.
        assertEquals(2, data.availableOrderAssets.size());

        // With no receipts the highest active non-trial order is the free one, so an upgrade is
        // still available.
        UserHelper.UpgradeStatus status = UserHelper.getUpgradeStatus(mContext);
        assertEquals(UserHelper.UpgradeStatus.Status.UPGRADE_AVAILABLE, status.status);
        assertEquals("Free Content", status.highestNonTrialActivePurchaseOrder.getName());
    }

    @Test
    public void aRunningTrialOwnsItsPlanUntilItExpires() {
        // 86400000 ms is one day, so this trial of order 2 is still running: category 13 counts as
        // purchased and the status is TRIAL_ACTIVE.
        receipt(2, true, System.currentTimeMillis() + 86400000L);
        assertTrue(PurchaseOrderHelper.getPurchaseCategoryData(mContext).purchasedCategoryIds.contains(13));
        assertEquals(UserHelper.UpgradeStatus.Status.TRIAL_ACTIVE, UserHelper.getUpgradeStatus(mContext).status);

        // A newer receipt for the same order, expired one second ago, decides the outcome.
        // Category 13 becomes purchasable again, and order 2 ("Premium Monthly") is reported as
        // the latest expired order.
        receipt(2, true, System.currentTimeMillis() - 1000L);
        assertTrue(PurchaseOrderHelper.getPurchaseCategoryData(mContext).availableCategoryIds.contains(13));
        UserHelper.UpgradeStatus status = UserHelper.getUpgradeStatus(mContext);
        assertEquals(UserHelper.UpgradeStatus.Status.TRIAL_EXPIRED, status.status);
        assertEquals("Premium Monthly", status.latestExpiredPurchaseOrder.getName());
    }

    @Test
    public void buyingTheHighestPlanLeavesNothingToUpgradeTo() {
        // A non-trial receipt for order 3 with expires_at 0 owns category 81. Because order 3 is
        // the highest plan, the status is UPGRADED, and navigation item 19 becomes owned.
        receipt(3, false, 0);
        assertTrue(PurchaseOrderHelper.getPurchaseCategoryData(mContext).purchasedCategoryIds.contains(81));
        assertEquals(UserHelper.UpgradeStatus.Status.UPGRADED, UserHelper.getUpgradeStatus(mContext).status);
        assertTrue(AssetHelper.loadPurchaseOrderNavigationItemsOwned(mContext.getContentResolver()).contains(19));
    }

    @Test
    public void trialPeriodsAreCountedInDays() {
        // Weeks count as 7 days, months as 30 and years as 365, so P1Y1M3D gives 365 + 30 + 3 =
        // 398. Empty or unparseable text gives 0.
        assertEquals(0, TimePeriod.parse("").getDays());
        assertEquals(7, TimePeriod.parse("P7D").getDays());
        assertEquals(14, TimePeriod.parse("P2W").getDays());
        assertEquals(30, TimePeriod.parse("P1M").getDays());
        assertEquals(398, TimePeriod.parse("P1Y1M3D").getDays());
        assertEquals(0, TimePeriod.parse("seven days").getDays());
    }
}
