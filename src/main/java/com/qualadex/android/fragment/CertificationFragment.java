/*
 * Shows one certification's HTML description in a ContentWebView. The navigation item arrives in
 * the arguments under key_navigation_item_asset. Once the activity exists, a CertificationLoader
 * runs for the item's resource id. Its result is stored, rendered through updateView and sent to
 * analytics. The toolbar title is set to the item's name on each resume.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.loader.CertificationLoader;
import com.qualadex.android.model.CertificationAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentWebView;

public class CertificationFragment extends BaseFragment {

    private static final int CERTIFICATION_LOADER = 300;

    private ContentWebView mContentWebView;

    private CertificationAsset mCertificationAsset;

    public static CertificationFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        CertificationFragment fragment = new CertificationFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id after recreation, so its cached result
        // is delivered again without a new load.
        mLoaderManager.initLoader(CERTIFICATION_LOADER, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Debug.v("Loader id: %d", id);
        switch (id) {
            case CERTIFICATION_LOADER:
                return new CertificationLoader(mContext, mNavigationItemAsset.getResourceId());
            default:
                return super.onCreateLoader(id, args);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_certification_details, container, false);
        mContentWebView = mView.findViewById(R.id.webview);
        return mView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Debug.v("Loader id: %d", loader.getId());
        switch (loader.getId()) {

            case CERTIFICATION_LOADER:
                // updateView dereferences this field, so the field is set before updateView is
                // called.
                mCertificationAsset = (CertificationAsset) data;

                updateView(CERTIFICATION_LOADER);
                Analytics.getInstance().trackEvent(R.string.event_selected_next_certification, mCertificationAsset);
                break;

            // Default handling
            default:
                super.onLoadFinished(loader, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(mNavigationItemAsset.getName());
    }

    /**
     * The click handler is left empty and nothing is handled.
     */
    @Override
    public void onClick(View v) {
        // no ops
    }

    @Override
    public void updateView(int mode) {
        // The mode argument is ignored. mCertificationAsset is only assigned in onLoadFinished, so
        // calling this earlier would dereference null.
        mContentWebView.setContent(mCertificationAsset, mCertificationAsset.getDescriptionHtml());
    }

}
