/*
 * Shows a frameless, transparent full-screen tip that shades the screen above and below a
 * highlighted band and puts a title, an HTML description and a dismiss button into one of the two
 * shades. Callers create it with newInstance, which stores the text in the arguments, then call
 * the five-argument show, which measures two anchor views on screen before the dialog is added.
 * onCreateView turns those screen coordinates into shade and band heights. Gravity and anchors
 * survive recreation through the saved state, but a configuration change dismisses the tip, and
 * the dismiss button plays a scale-out animation before closing.
 */
package com.qualadex.android.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

public class FeatureTipDialogFragment extends SuperDialogFragment implements View.OnClickListener {

    private static final String ARG_TIP_TITLE = "arg_tip_title";
    private static final String ARG_TIP_DESCRIPTION = "arg_tip_description";
    private static final String ARG_DISMISS_BTN_TEXT = "arg_dismiss_btn_text";
    private static final String STATE_TIP_GRAVITY = "state_tip_gravity";
    private static final String STATE_ANCHOR_UPPER = "state_anchor_upper";
    private static final String STATE_ANCHOR_LOWER = "state_anchor_lower";

    private String mTipTitle;
    private String mTipDescription;
    private String mDismissBtnText;

    /**
     * Gravity.TOP or Gravity.BOTTOM. Any other value adds no tip text, though the shades and
     * animation still run. It is set by the show overload below and kept, with the anchor
     * points, in the saved state, so a recreated tip shows the same.
     */
    private int mTipGravity;
    // Use upper and lower anchor points as absolute coordinates from the top of the screen
    private int mAnchorPointYUpper;
    private int mAnchorPointYLower;

    private View mTipView;

    /**
     * Text always comes from the arguments, while gravity and anchors are read from the saved
     * state only on recreation; otherwise the values written by show stay, because show sets them
     * before super.show adds the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mTipTitle = arguments.getString(ARG_TIP_TITLE);
            mTipDescription = arguments.getString(ARG_TIP_DESCRIPTION);
            mDismissBtnText = arguments.getString(ARG_DISMISS_BTN_TEXT);
        }
        if (savedInstanceState != null) {
            mTipGravity = savedInstanceState.getInt(STATE_TIP_GRAVITY);
            mAnchorPointYUpper = savedInstanceState.getInt(STATE_ANCHOR_UPPER);
            mAnchorPointYLower = savedInstanceState.getInt(STATE_ANCHOR_LOWER);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TIP_GRAVITY, mTipGravity);
        outState.putInt(STATE_ANCHOR_UPPER, mAnchorPointYUpper);
        outState.putInt(STATE_ANCHOR_LOWER, mAnchorPointYLower);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Debug.v();
        ViewGroup upperShade, lowerShade;
        ViewGroup.LayoutParams layoutParams;
        View scrollView, tipFocusLayout, tipLayout;

        Resources resources = getResources();

        Dialog dialog = getDialog();
        // Cancelling, for example with the back key, closes the dialog directly, without the
        // scale-out animation that the dismiss button plays.
        dialog.setCancelable(true);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // Transparent window background
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Set animations
            dialogWindow.setWindowAnimations(R.style.FeatureTipAnimation);
        }

        // Setup the basic layout with the top and bottom shade
        View view = inflater.inflate(R.layout.feature_tip, container, false);
        mDialogLayout = view;

        // Adjust the top shade based on the anchor point
        upperShade = view.findViewById(R.id.tip_upper_shade);
        layoutParams = upperShade.getLayoutParams();
        int statusBarHeight = 0;
        // If the platform dimension lookup returns 0, the status bar height stays 0 and nothing is
        // subtracted.
        int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(statusBarId);
        }
        // Subtract the status bar since the anchor point factors it in
        layoutParams.height = mAnchorPointYUpper - statusBarHeight;
        // Example: an upper anchor at screen y 300 with a 75 px status bar gives a 225 px upper
        // shade.
        upperShade.setLayoutParams(layoutParams);

        // Adjust the focus based on the anchor points
        tipFocusLayout = view.findViewById(R.id.tip_focus);
        layoutParams = tipFocusLayout.getLayoutParams();
        // Continuing the example, a lower anchor at y 400 that is 120 px tall gives a lower point
        // of 520 and a 220 px focus band, which covers both anchor views.
        layoutParams.height = mAnchorPointYLower - mAnchorPointYUpper;
        tipFocusLayout.setLayoutParams(layoutParams);

        // Create the tip above or below
        scrollView = null;
        // The tip becomes a child of the chosen shade, so a TOP tip sits in the area above the
        // band and a BOTTOM tip in the area below it.
        switch (mTipGravity) {
            case Gravity.TOP:
                scrollView = inflater.inflate(R.layout.feature_tip_above, upperShade, false);
                if (scrollView != null) {
                    upperShade.addView(scrollView);
                }
                break;
            case Gravity.BOTTOM:
                lowerShade = view.findViewById(R.id.tip_lower_shade);
                scrollView = inflater.inflate(R.layout.feature_tip_below, lowerShade, false);
                if (scrollView != null) {
                    lowerShade.addView(scrollView);
                }
                break;
        }

        // With no tip inflated there is no dismiss button, so the dialog can only be closed by
        // cancelling.
        if (scrollView != null) {
            // Setup the text
            ((TextView)scrollView.findViewById(R.id.tip_title)).setText(mTipTitle);
            ((TextView)scrollView.findViewById(R.id.tip_description)).setText(Html.fromHtml(mTipDescription));
            Button dismissButton = scrollView.findViewById(R.id.dismiss_button);
            // A null or empty button text keeps the label from the layout.
            if (!TextUtils.isEmpty(mDismissBtnText)) {
                dismissButton.setText(mDismissBtnText);
            }
            // The fragment is the listener, so a press goes through onClick to the animated
            // dismissal.
            dismissButton.setOnClickListener(this);
        }

        // Animate the tip and remember the view for later
        Animation scaleInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scale_in);
        tipLayout = view.findViewById(R.id.tip_layout);
        tipLayout.startAnimation(scaleInAnimation);
        mTipView = tipLayout;

        return mDialogLayout;
    }

    /**
     * The anchor coordinates were measured in the previous layout, so the tip is dismissed instead
     * of being redrawn, and state loss is allowed so that the dismissal still goes through after
     * state has been saved.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        dismissAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        Debug.v();
        dismissTipAnimation();
    }

    /**
     * Both anchor views must already be laid out on screen, because getLocationOnScreen puts x at
     * index 0 and y at index 1, and only y is used here.
     */
    public void show(FragmentManager manager, String tag, @NonNull View upperAnchorView, @NonNull View lowerAnchorView,
                     int tipGravity) {
        Debug.v();
        mTipGravity = tipGravity;
        int[] upperLocation = new int[2];
        int[] lowerLocation = new int[2];
        upperAnchorView.getLocationOnScreen(upperLocation);
        lowerAnchorView.getLocationOnScreen(lowerLocation);
        mAnchorPointYUpper = upperLocation[1];
        // The lower point is the bottom edge of the lower anchor, which is its top y plus its
        // height.
        mAnchorPointYLower = lowerLocation[1] + lowerAnchorView.getHeight();
        super.show(manager, tag);
    }

    /**
     * With no tip view yet, nothing happens and the dialog stays open; otherwise dismissal waits
     * until the scale-out ends.
     */
    private void dismissTipAnimation() {
        Debug.v();
        if (mTipView != null) {
            // Animate the tip disappearance
            Animation scaleOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scale_out);
            scaleOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    dismissAllowingStateLoss();
                }
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mTipView.startAnimation(scaleOutAnimation);
        }
    }

    /**
     * A null button text is allowed and falls back to the label from the layout.
     */
    public static FeatureTipDialogFragment newInstance(@NonNull String title, @NonNull String description, @Nullable String btnText) {
        Debug.v();
        FeatureTipDialogFragment fragment = new FeatureTipDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TIP_TITLE, title);
        arguments.putString(ARG_TIP_DESCRIPTION, description);
        arguments.putString(ARG_DISMISS_BTN_TEXT, btnText);
        fragment.setArguments(arguments);
        return fragment;
    }
}
