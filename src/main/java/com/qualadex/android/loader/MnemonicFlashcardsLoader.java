/*
 * Resolves a mnemonic's flashcard links into cards and a study-now state. loadInBackground reads
 * the purchased category ids once and walks the mnemonic's associations. It keeps only flashcard
 * links whose card loads and splits those cards into owned and locked lists. Owned cards take
 * precedence, and locked ones are used only when none is owned. The result is cached in mData, so
 * later starts reuse it.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.fragment.MnemonicsFragment.StudyNowButtonConfig;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.MnemonicAsset;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Loads the flashcards linked to a mnemonic and decides its study-now state: none linked gives
 * the default (the button moves on), owned cards give study now (with those cards), cards that
 * are all in unowned categories give study now locked.
 */
public class MnemonicFlashcardsLoader extends AsyncTaskLoader<MnemonicFlashcardsLoader.MnemonicFlashcardsData> {

    /**
     * The study-now state (MnemonicsFragment.StudyNowButtonConfig) and the cards to study.
     */
    public static class MnemonicFlashcardsData {
        /**
         * Left at the int default 0 when no linked flashcard loads.
         */
        public int studyNowState;
        public ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
    }

    private MnemonicAsset mMnemonicAsset;
    private MnemonicFlashcardsData mData;

    public MnemonicFlashcardsLoader(@NonNull Context context, @NonNull MnemonicAsset mnemonicAsset) {
        super(context);
        Debug.v("mnemonic: %s", mnemonicAsset);
        mMnemonicAsset = mnemonicAsset;
    }

    @Override
    protected void onStartLoading() {
        // Once a finished load has set mData, later starts force no new load and the cached result
        // stands.
        if (mData == null) {
            forceLoad();
        }
    }

    @Override
    public MnemonicFlashcardsData loadInBackground() {
        Debug.v();
        Context context = getContext();
        MnemonicFlashcardsData data = new MnemonicFlashcardsData();
        HashSet<Integer> purchasedCategoryIds = PurchaseOrderHelper.getPurchaseCategoryData(context).purchasedCategoryIds;
        ArrayList<FlashcardAsset> locked = new ArrayList<>();
        for (AssetAssociable associable : AssetHelper.loadMnemonicAssetAssociationsContent(context, mMnemonicAsset.getId())) {
            if (!"flashcard".equals(associable.getAssociableType())) {
                continue;
            }
            FlashcardAsset flashcardAsset = AssetHelper.loadFlashcard(context, associable.getAssociableId(), 0, true, false);
            // A link whose flashcard cannot be loaded is skipped without counting as locked.
            if (flashcardAsset == null) {
                continue;
            }
            if (purchasedCategoryIds.contains(flashcardAsset.getCategoryId())) {
                data.flashcardAssets.add(flashcardAsset);
            } else {
                locked.add(flashcardAsset);
            }
        }
        // In mixed cases only the owned cards are kept: 2 owned and 3 locked give STUDY_NOW with
        // the 2 owned cards, while 0 owned and 3 locked give STUDY_NOW_LOCKED with the 3 locked
        // cards.
        if (!data.flashcardAssets.isEmpty()) {
            data.studyNowState = StudyNowButtonConfig.STUDY_NOW;
        } else if (!locked.isEmpty()) {
            data.studyNowState = StudyNowButtonConfig.STUDY_NOW_LOCKED;
            data.flashcardAssets = locked;
        }
        Debug.v("studyNowState: %d, flashcards: %d", data.studyNowState, data.flashcardAssets.size());
        mData = data;
        return mData;
    }
}
