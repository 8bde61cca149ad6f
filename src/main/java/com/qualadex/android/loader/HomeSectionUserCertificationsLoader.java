/*
 * Fills the user certifications home section with the list AssetHelper.loadUserCertifications
 * returns for the given flags, without setting a subtext; like its base class, it reloads on every
 * start.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Home section "user_certifications": the user's certifications in every state.
 */
public class HomeSectionUserCertificationsLoader extends HomeSectionBaseLoader {

    public HomeSectionUserCertificationsLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
    }

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData sectionLoaderData) {
        Debug.v();
        sectionLoaderData.items.addAll(AssetHelper.loadUserCertifications(getContext(), false, false));
        return sectionLoaderData;
    }
}
