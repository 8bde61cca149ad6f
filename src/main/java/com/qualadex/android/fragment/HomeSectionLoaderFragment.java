/*
 * Feeds one home-screen section from a loader chosen by the navigation item's destination string.
 * onActivityCreated first builds a loader only to check that the destination has one, and starts
 * loader 500 only then. onCreateLoader builds the real loader through the same switch. When the
 * result's subtext is non-empty it replaces the subtitle, and the whole result then goes to
 * onDataLoaded, which subclasses override to show the items.
 */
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
import com.qualadex.android.model.NavigationItemAsset;

/**
 * A home section whose cards come from a section loader, picked by the section's destination.
 * The loaded subtext goes under the title; subclasses show the items in onDataLoaded.
 */
public abstract class HomeSectionLoaderFragment extends HomeSectionFragment {

    /**
     * This is the one loader id for the section; any other id goes to HomeSectionFragment.
     */
    private static final int LOADER_SECTION = 500;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Debug.v();
        // Destinations with no section loader keep just the header.
        if (createSectionLoader() != null) {
            // The loader built for the check above is thrown away; LoaderManager calls
            // onCreateLoader, which builds a fresh one.
            mLoaderManager.initLoader(LOADER_SECTION, null, this);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // This can return null for an unlisted destination, but onActivityCreated starts this id
        // only when a loader exists.
        return id == LOADER_SECTION ? createSectionLoader() : super.onCreateLoader(id, args);
    }

    @Nullable
    private HomeSectionBaseLoader createSectionLoader() {
        // A switch on a String throws NullPointerException when the value is null, so the item
        // must carry a destination.
        String destination = mNavigationItemAsset.getNavigationDestination();
        Debug.v("destination: %s", destination);
        // The loaders write the section's subtext into the item they get; a copy keeps the item
        // HomeFragment compares on its next load as loaded, so sections rebuild only on changes.
        NavigationItemAsset item = new NavigationItemAsset(mNavigationItemAsset);
        // Paired cases send a content list and its category list to the same loader; for example,
        // both "topics" and "topic_categories" use HomeSectionTopicsLoader.
        switch (destination) {
            case "attachments":
            case "attachment_categories":
                return new HomeSectionAttachmentsLoader(mContext, item);
            case "mnemonics":
            case "mnemonic_categories":
                return new HomeSectionMnemonicsLoader(mContext, item);
            case "topics":
            case "topic_categories":
                return new HomeSectionTopicsLoader(mContext, item);
            case "navigation_group":
                return new HomeSectionNavigationGroupLoader(mContext, item);
            case "flashcards":
            case "flashcard_categories":
            case "terminology":
            case "term_categories":
            case "quizzes":
            case "quiz_categories":
            case "web_pages":
            case "web_page_categories":
                // All eight of the destinations above share the categories loader.
                return new HomeSectionCategoriesLoader(mContext, item);
            case "custom_quiz":
                return new HomeSectionCustomQuizLoader(mContext, item);
            case "certifications":
                return new HomeSectionCertificationsLoader(mContext, item);
            case "user_certifications":
                return new HomeSectionUserCertificationsLoader(mContext, item);
            default:
                // This null is exactly what onActivityCreated tests for.
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() != LOADER_SECTION) {
            super.onLoadFinished(loader, data);
            return;
        }
        // The section loader delivers SectionLoaderData, and its subtext and items are read
        // directly.
        HomeSectionBaseLoader.SectionLoaderData sectionLoaderData = (HomeSectionBaseLoader.SectionLoaderData) data;
        // The layout may have no subtitle view. An empty or null subtext leaves the current
        // subtitle as it is.
        if (mSubtitleView != null && !TextUtils.isEmpty(sectionLoaderData.subtext)) {
            mSubtitleView.setText(sectionLoaderData.subtext);
        }
        // This is called whether or not the subtitle changed.
        onDataLoaded(sectionLoaderData);
    }

    /**
     * Shows the section's loaded items.
     */
    protected void onDataLoaded(@NonNull HomeSectionBaseLoader.SectionLoaderData data) {
        // The default only logs the item count; subclasses override it to build the cards.
        Debug.v("items: %d", data.items.size());
    }
}
