/*
 * Shows a custom quiz review as a single page with no neighbours. newInstance passes no asset,
 * index 0, and no previous or next page, and onActivityCreated starts loader 170. The page is
 * filled in onLoadFinished, not in updateView. The title comes from the first category, the body
 * lists each question as a paragraph, and the detail line gives the totals.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.loader.CustomQuizReviewLoader;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The review of a custom quiz ("internal_quiz_review"; CustomQuizReviewLoader): the quiz's name,
 * its questions, and how many were answered correctly and incorrectly in what time.
 */
public class QuizReviewFragment extends AssetPageFragment {

    public static final int LOADER_QUIZ_REVIEW = 170;

    public static QuizReviewFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItem: %s", navigationItemAsset);
        QuizReviewFragment fragment = new QuizReviewFragment();
        // No asset is passed, so the review is loaded from the navigation item alone.
        fragment.setArguments(pageArguments(navigationItemAsset, null, 0, false, false));
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLoaderManager.initLoader(LOADER_QUIZ_REVIEW, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id != LOADER_QUIZ_REVIEW) {
            return super.onCreateLoader(id, args);
        }
        return new CustomQuizReviewLoader(mContext, mNavigationItemAsset);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() != LOADER_QUIZ_REVIEW) {
            super.onLoadFinished(loader, data);
            return;
        }
        CustomQuizReviewLoader.LoaderData loaderData = (CustomQuizReviewLoader.LoaderData) data;
        // When there are no categories, the title is left unchanged.
        if (!loaderData.categoryInfoHolder.categoryInfoList.isEmpty()) {
            // Only the first category in the list names the quiz.
            mTitleView.setText(((CategoryInfo) loaderData.categoryInfoHolder.categoryInfoList.get(0)).getAssetAsCategory().getName());
        }
        StringBuilder html = new StringBuilder();
        // Each question becomes one paragraph; for example, two questions Q1 and Q2 give
        // <p>Q1</p><p>Q2</p>.
        for (FlashcardAsset flashcard : loaderData.flashcardAssets) {
            html.append("<p>").append(flashcard.getQuestion()).append("</p>");
        }
        setHtml(mTextView, html.toString());
        // The totals show only when at least one question was listed, and an empty list clears the
        // detail line. The three values fill the string's placeholders in order: correct,
        // incorrect, then time.
        setSubtext(TextUtils.isEmpty(html) ? null : getString(R.string.x_correct_x_incorrect_x_seconds,
                loaderData.categoryInfoHolder.allCorrectTotal, loaderData.categoryInfoHolder.allIncorrectTotal,
                loaderData.categoryInfoHolder.allTime));
    }

    @Override
    public void updateView(int type) {
        // There is nothing to redraw here; the page is drawn once, when the review loads.
        Debug.v();
    }
}
