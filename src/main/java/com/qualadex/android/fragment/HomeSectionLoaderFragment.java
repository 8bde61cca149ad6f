package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.qualadex.android.Debug;
import com.qualadex.android.loader.HomeSectionAttachmentsLoader;
import com.qualadex.android.loader.HomeSectionBaseLoader;
import com.qualadex.android.loader.HomeSectionCategoriesLoader;
import com.qualadex.android.loader.HomeSectionCertificationsLoader;
import com.qualadex.android.loader.HomeSectionCustomQuizLoader;
import com.qualadex.android.loader.HomeSectionMnemonicsLoader;
import com.qualadex.android.loader.HomeSectionNavigationGroupLoader;
import com.qualadex.android.loader.HomeSectionTopicsLoader;
import com.qualadex.android.loader.HomeSectionUserCertificationsLoader;

/**
 * A home section whose cards come from a section loader, picked by the section's destination.
 * The loaded subtext goes under the title; subclasses show the items in onDataLoaded.
 */
public abstract class HomeSectionLoaderFragment extends HomeSectionFragment {

    private static final int LOADER_SECTION = 500;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Debug.v();
        // Destinations with no section loader keep just the header.
        if (createSectionLoader() != null) {
            mLoaderManager.initLoader(LOADER_SECTION, null, this);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return id == LOADER_SECTION ? createSectionLoader() : super.onCreateLoader(id, args);
    }

    @Nullable
    private HomeSectionBaseLoader createSectionLoader() {
        String destination = mNavigationItemAsset.getNavigationDestination();
        Debug.v("destination: %s", destination);
        switch (destination) {
            case "attachments":
            case "attachment_categories":
                return new HomeSectionAttachmentsLoader(mContext, mNavigationItemAsset);
            case "mnemonics":
            case "mnemonic_categories":
                return new HomeSectionMnemonicsLoader(mContext, mNavigationItemAsset);
            case "topics":
            case "topic_categories":
                return new HomeSectionTopicsLoader(mContext, mNavigationItemAsset);
            case "navigation_group":
                return new HomeSectionNavigationGroupLoader(mContext, mNavigationItemAsset);
            case "flashcards":
            case "flashcard_categories":
            case "terminology":
            case "term_categories":
            case "quizzes":
            case "quiz_categories":
            case "web_pages":
            case "web_page_categories":
                return new HomeSectionCategoriesLoader(mContext, mNavigationItemAsset);
            case "custom_quiz":
                return new HomeSectionCustomQuizLoader(mContext, mNavigationItemAsset);
            case "certifications":
                return new HomeSectionCertificationsLoader(mContext, mNavigationItemAsset);
            case "user_certifications":
                return new HomeSectionUserCertificationsLoader(mContext, mNavigationItemAsset);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() != LOADER_SECTION) {
            super.onLoadFinished(loader, data);
            return;
        }
        HomeSectionBaseLoader.SectionLoaderData sectionLoaderData = (HomeSectionBaseLoader.SectionLoaderData) data;
        if (mSubtitleView != null && !TextUtils.isEmpty(sectionLoaderData.subtext)) {
            mSubtitleView.setText(sectionLoaderData.subtext);
        }
        onDataLoaded(sectionLoaderData);
    }

    /**
     * Shows the section's loaded items.
     */
    protected void onDataLoaded(@NonNull HomeSectionBaseLoader.SectionLoaderData data) {
        Debug.v("items: %d", data.items.size());
    }
}
