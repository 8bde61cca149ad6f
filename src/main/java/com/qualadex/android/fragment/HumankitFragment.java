/*
 * Control starts in onCreateView, which wires the views, turns on the HumanBody UI options and
 * starts the loader. onLoadFinished stores the loaded data and calls updateView. updateView shows
 * an error, shows the offline message and registers a network callback, or loads the model. A
 * network change runs updateView again. HumanBody callbacks hide the loading view and send
 * analytics events. mStartTimeMillis links the viewed event to the time reported with the
 * dismissed event in onDestroy.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.loader.content.Loader;

import com.pelrivo.humansdk.HumanBody;
import com.pelrivo.humansdk.HumanBodyInterface;
import com.pelrivo.humansdk.HumanUIOptions;
import com.qualadex.android.Debug;
import com.qualadex.android.HumankitHelper;
import com.qualadex.android.NetworkConnectivityNotification;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.loader.HumankitLoader;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.HumankitData;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.HashMap;

/**
 * Shows a PelriVo HumanBody model for an attachment. The model is loaded from data fetched by a
 * loader. While offline with no downloaded module, it waits for connectivity. Analytics events
 * carry the content id, title and viewing time.
 */
public class HumankitFragment extends BaseFragment implements NetworkConnectivityNotification,
        HumanBodyInterface {
    // **********************************************************************************************
    // Constants
    // **********************************************************************************************

    // Loader IDs
    private static final int LOADER_HUMANKIT = 100;

    // **********************************************************************************************
    // Fields
    // **********************************************************************************************

    // Listeners
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    // Misc
    private HumankitData mHumankitData;
    /**
     * Stays 0 until the first viewed event. The dismissed event adds a viewing time only when this
     * value is greater than 0.
     */
    private long mStartTimeMillis;

    // Views
    private View mCloseButtonView;
    /**
     * Visible from onCreateView until the module loads, a chapter transition arrives, or
     * updateView finds no data or no way to load.
     */
    private View mLoadingView;
    private TextView mMessageErrorView;
    private View mMessageOfflineView;
    private HumanBody mHumanBody;

    // **********************************************************************************************
    // Factory methods
    // **********************************************************************************************

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment HumankitFragment.
     */
    public static HumankitFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        HumankitFragment fragment = new HumankitFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    // **********************************************************************************************
    // Misc. methods
    // **********************************************************************************************

    private void sendAnalyticEvent(@StringRes int eventResId) {
        // Passing 0 as the property resource means no extra property is added beyond the default
        // id and title.
        Debug.v();

        sendAnalyticEvent(eventResId, 0, null);
    }

    // **********************************************************************************************
    // NetworkConnectivityNotification methods
    // **********************************************************************************************

    @Override
    public void networkStatusChanged(boolean isConnected) {
        Debug.v("connected: %b", isConnected);

        // Runs updateView whether or not the device is connected. updateView checks availability
        // again and registers a new callback if it is still offline.
        updateView(0);
    }

    // **********************************************************************************************
    // HumanBodyInterface methods
    // **********************************************************************************************

    @Override
    public void onAnimationComplete() {
        Debug.v();

        // Send analytic event
        sendAnalyticEvent(R.string.event_completed_animation);
    }

    @Override
    public void onChapterTransition(String chapterTitle) {
        // A chapter transition also hides the loading view, in case it comes before
        // onModuleLoaded.
        Debug.v(chapterTitle);

        // Hide loading view
        mLoadingView.setVisibility(View.GONE);

        // Send analytic event
        sendAnalyticEvent(R.string.event_transitioned_chapter, R.string.property_chapter_id, chapterTitle);
    }

    /**
     * Only logs; an invalid SDK does not change the view.
     */
    @Override
    public void onInvalidSDK() {
        Debug.v();
    }

    @Override
    public void onModuleLoaded() {
        Debug.v();

        // Hide loading view
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onObjectSelected(String objectId) {
        Debug.v(objectId);

        // Send analytic event
        sendAnalyticEvent(R.string.event_selected_object, R.string.property_object_id, objectId);
    }

    /**
     * Only logs; screenshots are not used.
     */
    @Override
    public void onScreenshot(Bitmap bitmap) {
        Debug.v();
    }

    // **********************************************************************************************
    // View.OnClickListener methods
    // **********************************************************************************************

    @Override
    public void onClick(View view) {
        Debug.v();

        // Close ends the host activity, so mContext must be an Activity.
        if (view.getId() == R.id.close) {
            // Close the activity
            ((Activity) mContext).finish();
        }
    }

    // **********************************************************************************************
    // LoaderCallbacks methods
    // **********************************************************************************************

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Debug.v();

        switch (loader.getId()) {
            case LOADER_HUMANKIT:
                // Store data
                mHumankitData = (HumankitData) data;

                // Update view
                updateView(0);
                break;
            default:
                // Any other loader id is handed to BaseFragment.
                super.onLoadFinished(loader, data);
                break;
        }
    }

    @NonNull
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Debug.v();

        switch (id) {
            case LOADER_HUMANKIT:
                // The loader gets the attachment that was stored as the navigation item's extra
                // parcelable.
                return new HumankitLoader(mContext, (AttachmentAsset) mNavigationItemAsset.getExtraParcelable());
            default:
                return super.onCreateLoader(id, args);
        }
    }

    // **********************************************************************************************
    // Android methods
    // **********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Debug.v();

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_humankit, container, false);

        // Reference/setup global views
        mCloseButtonView = mView.findViewById(R.id.close);
        mCloseButtonView.setOnClickListener(this);

        mMessageErrorView = mView.findViewById(R.id.message_error);
        mMessageErrorView.setVisibility(View.GONE);

        mMessageOfflineView = mView.findViewById(R.id.offline_holder);
        mMessageOfflineView.setVisibility(View.GONE);

        mLoadingView = mView.findViewById(R.id.loading_view);
        mLoadingView.setVisibility(View.VISIBLE);

        // Setup human body listener
        mHumanBody = mView.findViewById(R.id.human_body);
        mHumanBody.setInterface(this);

        // Setup UI options
        HashMap<HumanUIOptions, Boolean> uiOptions = new HashMap<>();
        // Every listed HumanBody control is turned on: reset, tools, info, animation, objects and
        // the slider.
        uiOptions.put(HumanUIOptions.reset, true);
        uiOptions.put(HumanUIOptions.tools, true);
        uiOptions.put(HumanUIOptions.info, true);
        uiOptions.put(HumanUIOptions.animation, true);
        uiOptions.put(HumanUIOptions.objects, true);
        uiOptions.put(HumanUIOptions.slider, true);
        mHumanBody.setUIoptions(uiOptions);

        // Initialize loader
        mLoaderManager.initLoader(LOADER_HUMANKIT, null, this);

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.v();

        // Send analytic event
        sendAnalyticEvent(R.string.event_dismissed_model);
    }

    // **********************************************************************************************
    // BaseFragment methods
    // **********************************************************************************************

    @Override
    public void updateView(int viewType) {
        Debug.v("humankitData: %s", mHumankitData);

        // Unregister any previous network callback (if necessary)
        if (mNetworkCallback != null) {
            // Removing the earlier callback first means repeated updateView calls do not leave
            // several callbacks registered.
            unregisterForNetworkCallbacks(mNetworkCallback);
        }

        // Check Humankit data
        if (mHumankitData == null) {
            // Humankit data could not be retrieved, show error view
            mMessageErrorView.setVisibility(View.VISIBLE);

            // Hide loading view
            mLoadingView.setVisibility(View.GONE);
        } else {
            // Hide error view
            mMessageErrorView.setVisibility(View.GONE);

            // Setup 'Load Human Body' parameters
            boolean isNetworkAvailable = Utils.isNetworkAvailable(mContext);
            Debug.v("networkAvailable: %b", isNetworkAvailable);

            // The module is looked up by the content id the loader returned.
            boolean isModuleDownloaded = HumankitHelper.getInstance().isModuleDownloaded(mHumankitData.getContentId());
            Debug.v("moduleDownloaded: %b", isModuleDownloaded);

            // Check for offline state
            if (!isNetworkAvailable && !isModuleDownloaded) {
                // Hide loading view
                mLoadingView.setVisibility(View.GONE);

                // Show offline message
                mMessageOfflineView.setVisibility(View.VISIBLE);

                // Wait for an internet connection before loading PelriVo model
                mNetworkCallback = registerForNetworkCallbacks(this);
            } else {
                // Hide offline message
                mMessageOfflineView.setVisibility(View.GONE);

                // Load contentId (network is available or the module is downloaded)
                mHumanBody.load(mHumankitData.getContentId());

                // Send analytic event
                sendAnalyticEvent(R.string.event_viewed_model);
            }
        }
    }

    private void sendAnalyticEvent(@StringRes int eventResId, @StringRes int propertyResId, @Nullable String propertyValue) {
        Debug.v();

        // With no data the map stays empty, but the event is still sent.
        HashMap<String, String> properties = new HashMap<>();

        if (mHumankitData != null) {
            // Populate default object properties
            properties.put(mContext.getString(R.string.property_id), mHumankitData.getContentId());

            if (mHumankitData.getContentTitle() != null) {
                properties.put(mContext.getString(R.string.property_title), mHumankitData.getContentTitle());
            }

            // Additional properties for 'dismiss' event
            if (eventResId == R.string.event_dismissed_model) {
                if (mStartTimeMillis > 0) {
                    // For example, a start of 10000 ms and a current time of 75500 ms give 65500 /
                    // 1000 = 65 seconds, because integer division drops the half second.
                    int timeSpentViewingSeconds = (int) ((System.currentTimeMillis() - mStartTimeMillis) / 1000);
                    properties.put(mContext.getString(R.string.property_time_spent_viewing), String.valueOf(timeSpentViewingSeconds));
                }
            }

            // Additional properties for 'view' event
            if (eventResId == R.string.event_viewed_model) {
                // Every viewed event overwrites the start time, so a later load restarts the
                // timing.
                mStartTimeMillis = System.currentTimeMillis();
            }

            // Additional properties (if necessary)
            if (propertyResId != 0) {
                // The value can be null, and HashMap accepts a null value, so the property is
                // still added.
                properties.put(mContext.getString(propertyResId), propertyValue);
            }
        }

        // Track event with analytics helper
        Analytics.getInstance().trackEvent(eventResId, properties);
    }
}
