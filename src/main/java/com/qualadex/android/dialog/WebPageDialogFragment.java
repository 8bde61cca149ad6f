/*
 * Shows a web page asset in a frameless overlay with a close button. newInstance stores a
 * navigation item in the arguments. onCreate reads it back and logs an analytics event with the
 * item's resource id, and onCreateView uses the same id to load the page and fill the title and
 * content views.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WebPageAsset;
import com.qualadex.android.ui.ContentWebView;

import java.util.HashMap;

public class WebPageDialogFragment extends SuperDialogFragment {

    public WebPageDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get data from arguments
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // The event is tracked on every onCreate, so a recreated fragment logs the view again.
            mNavigationItemAsset = arguments.getParcelable(KEY_NAVIGATION_ITEM);
            HashMap<String, String> properties = new HashMap<>();
            properties.put(getString(R.string.property_asset_id), String.valueOf(mNavigationItemAsset.getResourceId()));
            Analytics.getInstance().trackEvent(R.string.event_viewed_web_page_overlay, properties);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mDialogLayout = inflater.inflate(R.layout.fragment_web_page_dialog, container, false);

        // State loss is allowed so the close button still works after the activity has saved its
        // state.
        mDialogLayout.findViewById(R.id.btn_close).setOnClickListener(v -> dismissAllowingStateLoss());

        // mNavigationItemAsset is set only when arguments exist, so the fragment must be built
        // through newInstance before this runs.
        WebPageAsset webPageAsset = AssetHelper.loadWebPage(mContext.getContentResolver(),
                String.valueOf(mNavigationItemAsset.getResourceId()));

        // When no page loads, the layout is returned without a title or content.
        if (webPageAsset != null) {
            // Set the title
            TextView titleView = mDialogLayout.findViewById(R.id.title);
            titleView.setText(webPageAsset.getTitle());

            // Load the content into the web view
            ContentWebView webView = mDialogLayout.findViewById(R.id.content);
            webView.setContent(webPageAsset, webPageAsset.getContent());
        }

        return mDialogLayout;
    }

    public static WebPageDialogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        WebPageDialogFragment fragment = new WebPageDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_NAVIGATION_ITEM, navigationItemAsset);
        fragment.setArguments(arguments);

        return fragment;
    }
}
