/*
 * Shows subscription purchase orders in a horizontal, snapping list, with an image and HTML
 * description taken from the last order. Loader 0 delivers the orders to onLoadFinished, which
 * stores them, runs getProductInfos when the billing client is ready, and fills the view.
 * getProductInfos first marks orders the user already subscribes to, then defers to the base
 * class. When the base class calls onPurchaseInfoReady, the adapter is refreshed. Picking an order
 * goes to the base purchase flow and logs an analytics event.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.adapter.SubscriptionAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.loader.PurchaseOrderUpgradeLoader;
import com.qualadex.android.model.App;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.ui.ContentWebView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionFragment extends BaseUpgradeFragment implements SubscriptionAdapter.Actions {

    //---------------------------------------------------------------------------------
    // Instance Variables
    //---------------------------------------------------------------------------------
    private SubscriptionAdapter mAdapter;
    private ImageView mPurchaseOrderImage;
    private ContentWebView mDescriptionView;

    /**
     * Reads the billing client's subscription purchases and, for each one, gives the matching
     * purchase order an empty receipt so the order counts as bought. If the response code is not 0
     * (OK) or the list is null, nothing is marked.
     */
    private void checkActiveSubscriptions() {
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases("subs");
        if (purchasesResult.getResponseCode() == 0 && purchasesResult.getPurchasesList() != null) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                // Check if active.
                for (PurchaseOrderAsset purchaseOrderAsset : mPurchaseOrderAssets) {
                    // We don't care here if purchase receipt is the correct one... we just need to make a 'fake' purchase receipt
                    // so it marks this purchase order as actively purchased.
                    String googleProductId = purchaseOrderAsset.getGoogleProductId();
                    // Orders whose Google product id differs from the purchase SKU are skipped.
                    if (!googleProductId.equals(purchase.getSku())) {
                        continue;
                    }

                    // Yes, this is actively subscribed. Simply make an empty purchase receipt for now.
                    purchaseOrderAsset.setPurchaseReceipt(new PurchaseReceiptAsset());
                    // Only the first order with a matching product id is marked for each purchase.
                    break;
                }
            }
        }
    }

    @Override
    protected String getPurchaseOrderTypeName() {
        return "Subscription";
    }

    /**
     * The navigation item is placed in the arguments bundle, so it is restored if the fragment is
     * recreated.
     */
    public static SubscriptionFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        SubscriptionFragment fragment = new SubscriptionFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    void getProductInfos() {
        // Receipts are attached before the base query runs, so subscribed orders already carry
        // them when prices arrive and the adapter refreshes.
        checkActiveSubscriptions();
        super.getProductInfos();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateLoader ignores the id and always builds the same subscription loader.
        mLoaderManager.initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, before onCreateView attaches it to the list. Passing this
        // fragment as the Actions receiver sends card taps to onPurchaseOrderSelected.
        mAdapter = new SubscriptionAdapter(mContext, this);
    }

    @NonNull
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new PurchaseOrderUpgradeLoader(mContext, "Subscription");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        mView = inflater.inflate(R.layout.fragment_subscription, container, false);
        mView.setContentDescription(mContext.getString(R.string.subscription));

        mView.findViewById(R.id.btn_close).setOnClickListener(this);
        mView.findViewById(R.id.terms_conditions).setOnClickListener(this);

        mPurchaseOrderImage = mView.findViewById(R.id.purchase_order_image);
        mDescriptionView = mView.findViewById(R.id.description_html);

        RecyclerView purchaseOrdersHolder = mView.findViewById(R.id.purchase_orders_holder);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        purchaseOrdersHolder.setLayoutManager(layoutManager);
        purchaseOrdersHolder.setHasFixedSize(true);
        purchaseOrdersHolder.setAdapter(mAdapter);
        // The snap helper settles the list on a single card after a scroll or fling.
        LinearSnapHelper linearSnapHelper = new LinearSnapHelper();
        linearSnapHelper.attachToRecyclerView(purchaseOrdersHolder);

        // The terms link is shown only when the terms product variable is valid.
        if (isTermsAndConditionsProductVarValid()) {
            View termsConditions = mView.findViewById(R.id.terms_conditions);
            termsConditions.setVisibility(View.VISIBLE);
            termsConditions.setOnClickListener(this);
        }

        return mView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Debug.v("purchaseOrderAssets: %s", data);
        // Unchecked cast: the loader built in onCreateLoader must deliver an ArrayList of
        // PurchaseOrderAsset.
        mPurchaseOrderAssets = (ArrayList<PurchaseOrderAsset>) data;
        // If billing isn't ready yet, product info is not requested here. The list is still shown
        // at once.
        if (mBillingClient.isReady()) {
            getProductInfos();
        }
        updateView(0);
    }

    @Override
    protected void onPurchaseInfoReady() {
        Debug.v();
        // Returns without touching the adapter when the fragment is not attached.
        if (!isAdded()) {
            return;
        }
        mAdapter.notifyDataSetUpdated();
    }

    @Override
    public void onPurchaseOrderSelected(@NonNull PurchaseOrderAsset purchaseOrderAsset) {
        Debug.v();
        // Hands the chosen order and the currently subscribed SKU to the base purchase flow.
        onBuyButtonClick(purchaseOrderAsset, SubscriptionHelper.getCurrentlySubscribedSku(mContext));

        // Track the selected purchase order.
        HashMap<String, String> properties = new HashMap<>();
        properties.put(getString(R.string.property_purchase_order_id), String.valueOf(purchaseOrderAsset.getId()));
        properties.put(getString(R.string.property_purchase_order_name), purchaseOrderAsset.getName());
        properties.put(getString(R.string.property_source), mNavigationItemAsset.getExtraSource());
        Analytics.getInstance().trackEvent(R.string.event_selected_subscription_type, properties);
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // The hosting context must be a BaseActivity, or this cast throws.
        BaseActivity baseActivity = (BaseActivity) mContext;
        baseActivity.hideToolbar(true);
    }

    @Override
    public void updateView(int viewNumber) {
        Debug.v();

        // An empty list means the loader has not delivered yet.
        if (mPurchaseOrderAssets.size() == 0) {
            // We have no data yet.
            return;
        }

        mAdapter.setPurchaseOrderAssets(mPurchaseOrderAssets);

        // Use the last purchase order for displaying descriptions and images.
        PurchaseOrderAsset purchaseOrderAsset = mPurchaseOrderAssets.get(mPurchaseOrderAssets.size() - 1);
        // A null last element leaves the image and description unchanged.
        if (purchaseOrderAsset == null) {
            return;
        }

        // Load and display the media.
        String imageUrl = purchaseOrderAsset.getUpgradeImageUrl();
        // A locally stored copy of the image is preferred. When none exists, the remote URL is
        // loaded as it is.
        String imagePath = Utils.getImagePathIfExists(mContext, imageUrl, true);
        if (imagePath != null) {
            imageUrl = imagePath;
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(imageUrl).into(mPurchaseOrderImage, new Callback() {
                @Override
                public void onError(Exception e) {
                    Debug.v(e);
                }

                @Override
                public void onSuccess() {
                    Debug.v();
                    // The content description is set only after the image loads successfully.
                    mPurchaseOrderImage.setContentDescription(mContext.getString(R.string.image));
                }
            });
        }

        // If there is a free trial period it takes priority.
        int freeTrialPeriod = App.getInstance(mContext).getSubscriptionTrialPeriod();
        // A trial period of 0 shows the order's own HTML. A period of 7 shows the trial string
        // formatted with 7 instead.
        String description = (freeTrialPeriod == 0) ? purchaseOrderAsset.getDescriptionHtml() :
                getString(R.string.start_your_free_x_day_trial_html, freeTrialPeriod);

        mDescriptionView.setContent(null, description);
    }
}
