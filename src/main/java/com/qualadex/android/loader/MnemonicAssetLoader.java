/*
 * Background loader that reads one mnemonic by its string id from the content provider and keeps
 * the result, so restarting it reuses the loaded mnemonic.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.MnemonicAsset;

public class MnemonicAssetLoader extends AsyncTaskLoader<MnemonicAsset> {

    private MnemonicAsset mMnemonicAsset;

    private String mMnemonicId;

    public MnemonicAssetLoader(@NonNull Context context, @NonNull String mnemonicId) {
        super(context);

        Debug.v("mnemonic id: %s", mnemonicId);

        mMnemonicId = mnemonicId;
    }

    @Override
    protected void onStartLoading() {
        // A null result is stored as null, so a mnemonic that is not found is queried again on
        // every start.
        if (mMnemonicAsset == null) {
            forceLoad();
        }
    }

    @Override
    public MnemonicAsset loadInBackground() {
        mMnemonicAsset =
                AssetHelper.loadMnemonic(getContext().getContentResolver(), mMnemonicId);
        return mMnemonicAsset;
    }
}
