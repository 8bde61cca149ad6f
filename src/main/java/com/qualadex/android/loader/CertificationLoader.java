/*
 * Loads the certification asset for one id on a background thread and caches it. onStartLoading
 * triggers a load only while nothing is cached.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.CertificationAsset;

public class CertificationLoader extends AsyncTaskLoader<CertificationAsset> {

    private CertificationAsset mCertificationAsset;
    private int mCertificationId;

    public CertificationLoader(@NonNull Context context, int certificationId) {
        super(context);
        mCertificationId = certificationId;
    }

    @Override
    protected void onStartLoading() {
        if (mCertificationAsset == null) {
            forceLoad();
        }
    }

    @Override
    public CertificationAsset loadInBackground() {
        mCertificationAsset = AssetHelper.loadCertification(getContext().getContentResolver(), mCertificationId);
        return mCertificationAsset;
    }

}
