/*
 * Shows a simple alert dialog built from values held in a Bundle. The Builder turns string
 * resources into text with its context and stores them under the KEY_ constants. create() gives
 * that Bundle to a new fragment as its arguments, and puts the context and the positive-button
 * listener on plain fields. onCreateDialog reads the arguments back into an AlertDialog. show()
 * adds the fragment through the Builder's context, so that context must be a FragmentActivity.
 */
package com.qualadex.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;

/**
 * A message dialog with an optional icon, a title, a subtitle and one positive button, made
 * through its Builder.
 */
public class CustomDialogFragment extends DialogFragment {

    /**
     * Argument keys written by the Builder and read by onCreateDialog; because the values sit in
     * the arguments Bundle, the fragment manager restores them when it recreates the fragment.
     */
    private static final String KEY_ICON = "key_icon";
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_SUBTITLE = "key_subtitle";
    private static final String KEY_POSITIVE_BUTTON = "key_positive_button";

    /**
     * Set only by Builder.create(); show() needs it to reach the fragment manager.
     */
    private Context mContext;
    private DialogInterface.OnClickListener mPositiveButtonListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Debug.v();
        Bundle arguments = requireArguments();
        // For any setter the Builder skipped, getInt gives 0 and getCharSequence gives null.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setIcon(arguments.getInt(KEY_ICON))
                .setTitle(arguments.getCharSequence(KEY_TITLE))
                .setMessage(arguments.getCharSequence(KEY_SUBTITLE));
        CharSequence positiveButton = arguments.getCharSequence(KEY_POSITIVE_BUTTON);
        // The text is present only when the Builder's setPositiveButton was called; otherwise the
        // dialog gets no button at all.
        if (positiveButton != null) {
            // The listener is not kept across recreation; the button then only closes the dialog.
            builder.setPositiveButton(positiveButton, mPositiveButtonListener);
        }
        return builder.create();
    }

    /**
     * Shows the dialog in the activity the Builder was given.
     */
    public void show() {
        // The tag is the class's simple name, so every dialog of this type is added under the same
        // tag.
        show(((FragmentActivity) mContext).getSupportFragmentManager(), CustomDialogFragment.class.getSimpleName());
    }

    public static class Builder {

        private final Context mContext;
        /**
         * Collects the values that create() hands to the fragment as its arguments.
         */
        private final Bundle mArguments = new Bundle();
        private DialogInterface.OnClickListener mPositiveButtonListener;

        public Builder(@NonNull Context context) {
            mContext = context;
        }

        public Builder setIcon(@DrawableRes int iconResId) {
            mArguments.putInt(KEY_ICON, iconResId);
            return this;
        }

        public Builder setTitle(@StringRes int titleResId) {
            // The text is resolved here with the Builder's context, so the arguments hold the text
            // itself rather than the resource id.
            mArguments.putCharSequence(KEY_TITLE, mContext.getText(titleResId));
            return this;
        }

        public Builder setSubTitle(@StringRes int subTitleResId) {
            return setSubTitle(mContext.getText(subTitleResId));
        }

        public Builder setSubTitle(CharSequence subTitle) {
            mArguments.putCharSequence(KEY_SUBTITLE, subTitle);
            return this;
        }

        public Builder setPositiveButton(@StringRes int textResId, @Nullable DialogInterface.OnClickListener listener) {
            mArguments.putCharSequence(KEY_POSITIVE_BUTTON, mContext.getText(textResId));
            mPositiveButtonListener = listener;
            return this;
        }

        /**
         * The context and the listener go onto plain fields rather than into the arguments, so
         * after the system recreates the fragment only the Bundle values come back.
         */
        public CustomDialogFragment create() {
            CustomDialogFragment fragment = new CustomDialogFragment();
            fragment.setArguments(mArguments);
            fragment.mContext = mContext;
            fragment.mPositiveButtonListener = mPositiveButtonListener;
            return fragment;
        }
    }
}
