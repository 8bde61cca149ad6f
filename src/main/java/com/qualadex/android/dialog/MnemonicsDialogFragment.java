/*
 * Shows a mnemonic overlay whose title and raw content come from the asset store, with placeholder
 * strings when loading fails. newInstance puts a list of mnemonic assets into the arguments.
 * onCreateView reads that list back, loads only the first entry by its id, and passes the content
 * to the base class's displayContent through the inherited mContent field.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.MnemonicAsset;

import java.util.ArrayList;

public class MnemonicsDialogFragment extends BaseDialogFragment {

    public MnemonicsDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v("MnemonicsDialogFragment setup");
        String mnemonicTitle = null;

        View view = inflater.inflate(R.layout.fragment_mnemonics_overlay, container, false);
        mDialogLayout = view;

        view.findViewById(R.id.btn_close).setOnClickListener(this);
        TextView title = view.findViewById(R.id.mnemonics_title);

        mContentView = view.findViewById(R.id.content);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // The key must match the one newInstance writes, and the list must not be empty,
            // because get(0) throws on an empty list.
            ArrayList<MnemonicAsset> mnemonicAssets = arguments.getParcelableArrayList("key_assets");
            if (mnemonicAssets != null) {
                // Load the first mnemonic by its id
                MnemonicAsset mnemonicAsset = mnemonicAssets.get(0);
                // Only the id of the passed asset is used; the title and content come from this
                // fresh load, which may return null.
                MnemonicAsset currentAsset = AssetHelper.loadMnemonic(mContext.getContentResolver(), String.valueOf(mnemonicAsset.getId()));
                if (currentAsset != null) {
                    Debug.v("Get content");
                    mnemonicTitle = currentAsset.getTitle();
                    mContent = currentAsset.getRawContent();
                }
            }
        }
        // The fallbacks also cover an asset that loads but has an empty title or content.
        if(TextUtils.isEmpty(mnemonicTitle)) {
            mnemonicTitle = getString(R.string.could_not_retrieve_mnemonic_title);
        }
        if(TextUtils.isEmpty(mContent)) {
            mContent = getString(R.string.could_not_retrieve_mnemonic_content);
        }
        title.setText(mnemonicTitle);

        displayContent();

        return view;
    }

    public static MnemonicsDialogFragment newInstance(ArrayList<MnemonicAsset> mnemonics) {
        Debug.v(mnemonics);
        MnemonicsDialogFragment fragment = new MnemonicsDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("key_assets", mnemonics);
        fragment.setArguments(arguments);
        return fragment;
    }
}
