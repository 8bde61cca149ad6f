/*
 * Fills the certifications home section with whatever AssetHelper.loadCertifications returns, in
 * the order it is loaded, and leaves the subtext null; like its base class, it reloads on every
 * start.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Home section "certifications": every certification the product offers.
 */
public class HomeSectionCertificationsLoader extends HomeSectionBaseLoader {

    public HomeSectionCertificationsLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
    }

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData sectionLoaderData) {
        Debug.v();
        sectionLoaderData.items.addAll(AssetHelper.loadCertifications(getContext().getContentResolver()));
        return sectionLoaderData;
    }
}
