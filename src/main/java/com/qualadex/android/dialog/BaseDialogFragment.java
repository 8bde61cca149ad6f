package com.qualadex.android.dialog;

import android.view.View;

import com.qualadex.android.Debug;
import com.qualadex.android.ui.ContentSmartView;

/**
 * Base of the overlays that render one piece of content (mContent) in a ContentSmartView and
 * close on their close button.
 */
public abstract class BaseDialogFragment extends SuperDialogFragment implements View.OnClickListener {

    protected ContentSmartView mContentView;
    protected String mContent;

    protected void displayContent() {
        Debug.v();
        mContentView.setContent(null, mContent);
    }

    @Override
    public void onClick(View v) {
        // The close button is the only view wired to this listener.
        Debug.v();
        dismiss();
    }
}
