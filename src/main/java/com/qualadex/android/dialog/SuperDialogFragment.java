/*
 * Base for the overlay dialogs: onCreate stores the hosting activity as mContext, creates a loader
 * manager and applies a frameless style with no action bar, so subclasses can rely on these fields
 * only after calling super.onCreate. onDismiss passes each dismissal on to one optional listener.
 */
package com.qualadex.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

public abstract class SuperDialogFragment extends DialogFragment {

    protected static final String KEY_NAVIGATION_ITEM = "key_navigation_item";

    protected Context mContext;
    protected View mDialogLayout;
    protected LoaderManager mLoaderManager;

    protected NavigationItemAsset mNavigationItemAsset;
    private OnDismissListener mOnDismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mContext = getActivity();
        mLoaderManager = LoaderManager.getInstance(this);

        // Setup overlay with no frame and no action bar
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.HLT_NoActionBar);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener runs after the framework's own dismissal handling.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one.
     */
    public void setOnDismissListener(@NonNull OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
