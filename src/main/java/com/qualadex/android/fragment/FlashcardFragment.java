/*
 * Shows one flashcard page, fed by two independent loads and a tap toggle. Loader 130 loads the
 * card and loader 131 its discussions, and they can finish in either order. mFlashcardLoaded and
 * mDiscussionAssets record what has arrived, and every finish or tap redraws through updateView.
 * updateView draws the question with either the answer or a prompt. It fills the detail line only
 * once the card has loaded, adding the discussion count when that list is present.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.loader.DiscussionLoader;
import com.qualadex.android.loader.FlashcardAssetLoader;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * A flashcard or term page: the card (FlashcardAssetLoader, with the user's state) shows its
 * question; tapping the text shows the answer and rationale. The detail line tells the state and
 * how many discussions (DiscussionLoader, from the product's API) the card has.
 */
public class FlashcardFragment extends AssetPageFragment {

    public static final int LOADER_FLASHCARD = 130;
    public static final int LOADER_DISCUSSIONS = 131;

    /**
     * Each tap on the text flips this flag; it starts false, so the answer is hidden at first.
     */
    private boolean mAnswerShown;
    /**
     * This is set once the card loader delivers. Until then redraws pass type 0, which keeps the
     * detail line empty because the card's state is not yet known.
     */
    private boolean mFlashcardLoaded;
    /**
     * This stays null until the discussions loader delivers; while it is null, the count line is
     * left out.
     */
    private ArrayList<DiscussionAsset> mDiscussionAssets;

    public static FlashcardFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull FlashcardAsset flashcard,
                                                int index, boolean hasPrevious, boolean hasNext) {
        Debug.v("flashcard: %s, index: %d", flashcard, index);
        FlashcardFragment fragment = new FlashcardFragment();
        fragment.setArguments(pageArguments(navigationItemAsset, flashcard, index, hasPrevious, hasNext));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the id of the asset from the page arguments, because the card loader has not run
        // yet at this point.
        addAnalyticsProperty(R.string.property_asset_id, String.valueOf(mAsset.getId()));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLoaderManager.initLoader(LOADER_FLASHCARD, null, this);
        // Both loaders start together, and their results arrive independently.
        mLoaderManager.initLoader(LOADER_DISCUSSIONS, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == LOADER_DISCUSSIONS) {
            // The discussions loader gets the card currently held in mAsset.
            return new DiscussionLoader(mContext, (FlashcardAsset) mAsset);
        }
        if (id != LOADER_FLASHCARD) {
            return super.onCreateLoader(id, args);
        }
        // In a user quiz the loader takes the quiz id in place of the category id.
        int categoryId = NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination())
                ? mNavigationItemAsset.getId() : ((FlashcardAsset) mAsset).getCategoryId();
        return new FlashcardAssetLoader(mContext, mNavigationItemAsset, mAsset.getId(), categoryId, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == LOADER_DISCUSSIONS) {
            // The unchecked cast treats the result as an ArrayList of DiscussionAsset. A null
            // result simply leaves the count line out.
            mDiscussionAssets = (ArrayList<DiscussionAsset>) data;
            // If the card has not loaded yet, type 0 redraws the question and answer but keeps the
            // detail line empty. The count shows once the card finishes.
            updateView(mFlashcardLoaded ? LOADER_FLASHCARD : 0);
            return;
        }
        if (loader.getId() != LOADER_FLASHCARD) {
            super.onLoadFinished(loader, data);
            return;
        }
        // A null result keeps the card from the arguments but still counts as loaded. The detail
        // line then uses that card's state.
        if (data != null) {
            mAsset = (FlashcardAsset) data;
        }
        mFlashcardLoaded = true;
        updateView(LOADER_FLASHCARD);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text) {
            // For example, the first tap shows the answer and a second tap hides it again. Whether
            // the detail line shows follows mFlashcardLoaded, not the tap.
            mAnswerShown = !mAnswerShown;
            updateView(mFlashcardLoaded ? LOADER_FLASHCARD : 0);
            return;
        }
        super.onClick(v);
    }

    @Override
    public void updateView(int type) {
        Debug.v("type: %d", type);
        FlashcardAsset flashcard = (FlashcardAsset) mAsset;
        mTextView.setOnClickListener(this);
        setHtml(mTitleView, flashcard.getQuestion());
        if (mAnswerShown) {
            // When a rationale is present it follows the answer after two line breaks; a null
            // rationale adds nothing.
            setHtml(mTextView, flashcard.getAnswer() + (flashcard.getRationale() != null ? "<br><br>" + flashcard.getRationale() : ""));
        } else {
            mTextView.setText(R.string.tap_to_show_answer);
        }
        FlashcardState state = flashcard.getFlashcardState();
        // Any type other than 130, such as the 0 used before the card loads, clears the detail
        // line.
        if (type != LOADER_FLASHCARD) {
            setSubtext(null);
            return;
        }
        String subtext;
        // A missing state and a null Boolean from getCorrect both count as not answered.
        if (state == null || state.getCorrect() == null) {
            subtext = getString(R.string.flashcard_not_answered);
        } else {
            subtext = getString(state.getCorrect() ? R.string.flashcard_answered_correctly : R.string.flashcard_answered_incorrectly);
        }
        if (mDiscussionAssets != null) {
            // getQuantityString picks the plural form from the count and also formats the count
            // in. For example, 3 discussions use the form for 3 with 3 inserted, and an empty list
            // still adds a line for 0.
            subtext += "\n" + getResources().getQuantityString(R.plurals.x_discussions, mDiscussionAssets.size(), mDiscussionAssets.size());
        }
        setSubtext(subtext);
    }
}
