/*
 * Shows one preferred subscription offer for a single purchase order passed in the fragment
 * arguments. onCreate adds that order to the inherited purchase-order list and seeds
 * mAnalyticsProperties, and onCreateView wires the buttons while keeping the start button
 * disabled. onPurchaseInfoReady reads the order's SkuDetails and picks a free-trial,
 * introductory-price or plain-price layout. It enables the start button and sends a viewed event.
 * mAnalyticsProperties is shared by every path, so the close, more-options and start events carry
 * whatever screen type the last onPurchaseInfoReady call recorded.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.ui.ContentWebView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class PreferredSubscriptionFragment extends BaseUpgradeFragment {

    /**
     * Argument key for the purchase order; the navigation item goes under a literal key, which has
     * to match whatever reads mNavigationItemAsset back out of the arguments.
     */
    private static final String ARGS_PURCHASE_ORDER = "args_purchase_order";

    private FrameLayout mHeader;
    private PurchaseOrderAsset mPurchaseOrder;
    private TextView mSubscriptionDetails;
    private Button mStartButton;
    /**
     * Properties sent with every analytics event from this screen; entries are overwritten in
     * place, so the screen type changes from purchase to trial or intro pricing once product info
     * arrives.
     */
    private HashMap<String, String> mAnalyticsProperties = new HashMap<>();

    /**
     * Both arguments are stored as Parcelables in the bundle so they survive fragment recreation;
     * onCreate reads the purchase order back.
     */
    public static PreferredSubscriptionFragment newInstance(
            @NonNull NavigationItemAsset navItem,
            @NonNull PurchaseOrderAsset purchaseOrder) {
        Debug.v();
        PreferredSubscriptionFragment instance = new PreferredSubscriptionFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navItem);
        bundle.putParcelable(ARGS_PURCHASE_ORDER, purchaseOrder);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Assign current purchase order and add to the list of purchase orders.
            mPurchaseOrder = bundle.getParcelable(ARGS_PURCHASE_ORDER);
            // When the arguments or the order are missing, mPurchaseOrder stays null, no order is
            // registered and onPurchaseInfoReady skips the offer layout entirely.
            if (mPurchaseOrder != null) {
                mPurchaseOrderAssets.add(mPurchaseOrder);
                mAnalyticsProperties.put(getString(R.string.property_purchase_order_id), String.valueOf(mPurchaseOrder.getId()));
                mAnalyticsProperties.put(getString(R.string.property_purchase_order_name), mPurchaseOrder.getName());
            }
        }
        // Default screen type; only the trial and intro-price branches of onPurchaseInfoReady
        // replace it, so the plain-price case is reported as a purchase.
        mAnalyticsProperties.put(getString(R.string.property_screen_type), getString(R.string.value_purchase));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_preferred_subscription, container, false);

        // Set listeners for buttons
        mView.findViewById(R.id.btn_close).setOnClickListener(this);
        mView.findViewById(R.id.more_options).setOnClickListener(this);

        mHeader = mView.findViewById(R.id.header);
        mSubscriptionDetails = mView.findViewById(R.id.subscription_details);
        mStartButton = mView.findViewById(R.id.start_btn);
        mStartButton.setEnabled(false); // Disabled until we receive purchase info.
        mStartButton.setOnClickListener(this);

        // The terms link stays hidden unless the product var is valid; its click id has no case in
        // onClick, so it is handled only by super.onClick.
        if (isTermsAndConditionsProductVarValid()) {
            View termsAndConditions = mView.findViewById(R.id.terms_conditions);
            termsAndConditions.setVisibility(View.VISIBLE);
            termsAndConditions.setOnClickListener(this);
        }

        // If we are already ready and connected then get product info immediately.
        if (mBillingClient.isReady()) {
            getProductInfos();
        }

        return mView;
    }

    @Override
    public void onClick(View v) {
        Debug.v(v.getId());
        // Close breaks out of the switch so super.onClick still runs after tracking, while
        // more-options and start return early and bypass the superclass handler.
        switch (v.getId()) {
            case R.id.btn_close:
                Analytics.getInstance().trackEvent(R.string.event_dismissed_preferred_subscription_screen, mAnalyticsProperties);
                break;
            case R.id.more_options:
                // Load the SubscriptionFragment.
                FragmentFactory.commitFragment(getFragmentManager(), SubscriptionFragment.newInstance(mNavigationItemAsset));
                Analytics.getInstance().trackEvent(R.string.event_selected_see_more_options, mAnalyticsProperties);
                return;
            case R.id.start_btn:
                // Launch purchase flow.
                onBuyButtonClick(mPurchaseOrder, SubscriptionHelper.getCurrentlySubscribedSku(mContext));
                Analytics.getInstance().trackEvent(R.string.event_selected_start_subscription, mAnalyticsProperties);
                return;
        }
        super.onClick(v);
    }

    @Override
    protected String getPurchaseOrderTypeName() {
        return "Subscription";
    }

    @Override
    protected void onPurchaseInfoReady() {
        Debug.v();

        // getString needs an attached fragment and throws when detached, so a late callback after
        // the screen is gone must return before touching resources or views.
        if (!isAdded()) {
            return;
        }

        if (mPurchaseOrder != null) {
            SkuDetails skuDetails = mPurchaseOrder.getSkuDetails();
            // A SkuDetails without a price counts as unavailable, and the button then reads "not
            // available" and stays disabled.
            boolean isSkuAvailable = skuDetails != null && !TextUtils.isEmpty(skuDetails.getPrice());

            if (isSkuAvailable) {
                SubscriptionHelper.Details subscriptionDetails = new SubscriptionHelper.Details(mContext, skuDetails, true);

                // Branch order sets precedence: a non-zero trial period wins even when intro
                // pricing exists, intro pricing applies only when not hidden and a period is
                // known, otherwise the plain price is shown.
                if (subscriptionDetails.trialPeriod != 0) {
                    inflateHeaderUnlockLayout();

                    mStartButton.setText(getString(R.string.start_x_day_free_trial, subscriptionDetails.trialPeriod));

                    // Set the subscription details message
                    String subscriptionDetailsMessage = getString(R.string.x_day_trial, subscriptionDetails.trialPeriod) + " ";
                    // Intro pricing is appended only when the order does not hide it and an intro
                    // period exists; introDuration fills two placeholders of the format string.
                    if (!mPurchaseOrder.hideIntroPricing() && subscriptionDetails.introPricePeriod != null) {
                        subscriptionDetailsMessage += getString(R.string.then_x_per_y_for_first_x_period_and_a_per_b_after_first_x_period,
                                skuDetails.getIntroductoryPrice(),
                                (subscriptionDetails.introPriceCycles > 1 ? "/" + subscriptionDetails.introPricePeriod : ""),
                                subscriptionDetails.introDuration,
                                skuDetails.getPrice(),
                                subscriptionDetails.subscriptionPricePeriod,
                                subscriptionDetails.introDuration);
                    } else {
                        subscriptionDetailsMessage += getString(R.string.then_x_per_y,
                                skuDetails.getPrice(),
                                subscriptionDetails.subscriptionPricePeriod);
                    }
                    mSubscriptionDetails.setText(subscriptionDetailsMessage);
                    mAnalyticsProperties.put(getString(R.string.property_screen_type), getString(R.string.value_trial));
                } else if (!mPurchaseOrder.hideIntroPricing() && subscriptionDetails.introPricePeriod != null) {
                    inflateHeaderAssetLayout();

                    // All-caps is turned off only in this branch, because the discount text is a
                    // full sentence rather than a short label.
                    mStartButton.setAllCaps(false);
                    mStartButton.setText(getString(R.string.x_off_first_y_period_only_z_per_period,
                            subscriptionDetails.percentDiscount,
                            subscriptionDetails.introDuration,
                            skuDetails.getIntroductoryPrice(),
                            (subscriptionDetails.introPriceCycles > 1 ? "/" + subscriptionDetails.introPricePeriod : "")));
                    mSubscriptionDetails.setText(getString(R.string.pay_x_today_then_y_per_z_after_first_a_period,
                            skuDetails.getIntroductoryPrice(),
                            skuDetails.getPrice(),
                            subscriptionDetails.subscriptionPricePeriod,
                            subscriptionDetails.introDuration));

                    mAnalyticsProperties.put(getString(R.string.property_screen_type), getString(R.string.value_intro_pricing));
                } else {
                    inflateHeaderUnlockLayout();

                    mStartButton.setText(getString(R.string.subscribe_x_per_y, skuDetails.getPrice(), subscriptionDetails.subscriptionPricePeriod));
                    // The plain-price case needs no details line because the price and period are
                    // already on the button.
                    mSubscriptionDetails.setVisibility(View.GONE);
                }
                // Reached from all three branches, so the button is enabled whenever a priced SKU
                // exists.
                mStartButton.setEnabled(true);
            } else {
                mStartButton.setText(getString(R.string.not_available));
            }
        }
        // Runs even when the order is null or the SKU is unavailable, so a viewed event is always
        // sent for an attached fragment.
        mAnalyticsProperties.put(getString(R.string.property_source), mNavigationItemAsset.getExtraSource());
        Analytics.getInstance().trackEvent(R.string.event_viewed_preferred_subscription_screen, mAnalyticsProperties);
    }

    private void inflateHeaderAssetLayout() {
        // Passing mHeader as root attaches the inflated header to it, so the header must be
        // inflated before setHeaderDescription looks inside mHeader.
        LayoutInflater.from(mContext).inflate(R.layout.preferred_subscription_header_asset, mHeader);

        setHeaderDescription();

        // Searched from mView rather than mHeader, so it returns the first view with this id
        // anywhere in the screen.
        ImageView image = mView.findViewById(R.id.purchase_order_image);
        String imageUrl = mPurchaseOrder.getUpgradeImageUrl();

        // A locally stored copy of the image, when Utils finds one, replaces the remote URL so
        // Picasso loads from disk.
        String cachedImageUrl = Utils.getImagePathIfExists(mContext, imageUrl, true);
        if (cachedImageUrl != null) {
            imageUrl = cachedImageUrl;
        }

        // A target height of 0 makes Picasso keep the aspect ratio while scaling the image to the
        // full screen width.
        Picasso.get().load(imageUrl).resize(getResources().getDisplayMetrics().widthPixels, 0).into(image);
    }

    private void inflateHeaderUnlockLayout() {
        LayoutInflater.from(mContext).inflate(R.layout.preferred_subscription_header_unlock, mHeader);

        setHeaderDescription();
    }

    private void setHeaderDescription() {
        // The HTML comes from a product var with a null default; when it is absent the description
        // view is left as the layout defines it.
        String defaultHtml = AssetHelper.loadProductVar(mContext, getString(R.string.trial_subscription_html), null);
        if (defaultHtml != null) {
            ContentWebView descriptionWebView = mHeader.findViewById(R.id.description);
            descriptionWebView.setContent(null, defaultHtml);
        }
    }

    /**
     * Nothing to refresh by position on this screen.
     */
    @Override
    public void updateView(int position) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide the toolbar.
        ((BaseActivity)mContext).hideToolbar(true);
    }
}
