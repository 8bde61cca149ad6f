/*
 * Shows one Carnival message in a web view. newInstance stores the navigation asset, and
 * onCreateView asks Carnival for the message named by that asset's extra string. On success, the
 * message is rendered on the UI thread, its impression and read state are recorded, and a view
 * event is tracked. onResume sets the toolbar title.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belmenia.sdk.Carnival;
import com.belmenia.sdk.CarnivalImpressionType;
import com.belmenia.sdk.Message;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentWebView;

import java.util.HashMap;

public class CarnivalMessageFragment extends BaseFragment {

    // Member variables.
    private ContentWebView mContentWebView;

    /**
     * Only the navigation asset goes into the arguments. Its extra string later selects the
     * message that Carnival.getMessage fetches.
     */
    public static CarnivalMessageFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        CarnivalMessageFragment fragment = new CarnivalMessageFragment();
        Bundle extras = new Bundle();
        extras.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * This fragment uses no loaders, so there is nothing to refresh.
     */
    @Override
    public void updateView(int loaderId) {
        // Do nothing.
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Do nothing.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        // First, inflate the main view.
        mView = inflater.inflate(R.layout.fragment_carnival_message, container, false);

        // Now setup the content web view.
        mContentWebView = mView.findViewById(R.id.content_web_view);
        // Carnival HTML is shown as sent, without the app's style override or image click
        // handling.
        mContentWebView.disableStyleOverride(true);
        mContentWebView.disableImageClick(true);

        // Receive message.
        Carnival.getMessage(mNavigationItemAsset.getExtraString(), new Carnival.CarnivalHandler<Message>() {
            @Override
            public void onFailure(Error error) {
                // A failure is only logged, and the web view stays empty.
                Debug.v("fail: %s", error);
            }

            @Override
            public void onSuccess(Message message) {
                // The handler is not assumed to run on the main thread, so all view and Carnival
                // updates below are posted through runOnUiThread.
                Debug.v("message: %s", message);

                ((Activity) mContext).runOnUiThread(() -> {
                    // No title is shown.
                    String title = null;

                    // Assign the analytics properties for tracking.
                    HashMap<String, String> analyticsProperties = new HashMap<>();
                    // The same map is used both for the web view content and for the tracked
                    // event, so both see the message id and title.
                    analyticsProperties.put(mContext.getString(R.string.property_message_id), message.getMessageID());
                    analyticsProperties.put(mContext.getString(R.string.property_message_title), message.getTitle());

                    // Render message content in web view.
                    mContentWebView.setContent(title, analyticsProperties, message.getText());

                    // Register the impression and mark message as read.
                    Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message);
                    // No handler is passed, so the outcome of marking the message read is not
                    // observed.
                    Carnival.setMessageRead(message, null);

                    // Track message event.
                    Analytics.getInstance().trackEvent(R.string.event_viewed_carnival_message, analyticsProperties);
                });
            }
        });

        return mView;
    }

    @Override
    public void onResume() {
        // Bubble up.
        super.onResume();

        Debug.v();
        // The title is set on every resume, so it is restored when the user returns to this
        // screen.
        setToolbarTitle(mContext.getString(R.string.notification));
    }

}
