/*
 * Base home-screen section, made of a header that shows the navigation item's name, a button label
 * and a footer container that subclasses fill. onCreate reads the reference-app flag from the
 * arguments. onCreateView inflates the layout and then calls setupHeader and setupHeaderButton in
 * that order, because the second uses views found by the first. The label depends on purchase
 * state and destination type. Tapping anywhere on the header opens the item's screen, or the
 * upgrade screen when the item is locked and is not bookmarks. Subclasses reuse these hooks and
 * override the button setup.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

public class HomeSectionFragment extends BaseFragment {
    // **********************************************************************************************
    // Constants
    // **********************************************************************************************

    // Bundle keys
    protected static final String KEY_IS_REFERENCE_APP = "key_is_reference_app";

    // **********************************************************************************************
    // Fields
    // **********************************************************************************************

    // Booleans
    protected boolean mIsReferenceApp;
    // Views
    protected FrameLayout mFooterView;
    /**
     * Hidden in reference apps and shown otherwise, as set in setupHeader.
     */
    protected TextView mSubtitleView;
    // Info
    protected TextView mTitleView;
    /**
     * Its text comes from getViewTextResourceId, unless a subclass overrides setupHeaderButton and
     * writes its own label.
     */
    protected TextView mViewAllButton;
    /**
     * The whole header row takes the click listener, so a tap anywhere on it navigates, not just a
     * tap on the button text.
     */
    protected View mViewHeader;

    // **********************************************************************************************
    // Factory methods
    // **********************************************************************************************

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment HomeSectionFragment.
     */
    public static HomeSectionFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        HomeSectionFragment fragment = new HomeSectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    // **********************************************************************************************
    // Misc. methods
    // **********************************************************************************************

    public int getViewTextResourceId() {
        // Returns unlock for any locked item. For a purchased item it returns view_all when the
        // destination is one of the listed list-type destinations, and view for every other one.
        // For example, a purchased "quizzes" item gives view_all and a purchased "bookmarks" item
        // gives view. A switch on a null String throws NullPointerException, so the destination
        // must not be null here.
        int resId;

        if (mNavigationItemAsset.isPurchased()) {
            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "flashcard_categories":
                case "flashcards":
                case "term_categories":
                case "terminology":
                case "quiz_categories":
                case "quizzes":
                case "mnemonic_categories":
                case "mnemonics":
                case "web_page_categories":
                case "web_pages":
                case "attachment_categories":
                case "attachments":
                case "exam_strategy":
                case "study_strategy":
                case "messages":
                case "navigation_group":
                case "topic_categories":
                case "topics":
                    resId = R.string.view_all;
                    break;
                default:
                    resId = R.string.view;
                    break;
            }
        } else {
            resId = R.string.unlock;
        }

        return resId;
    }

    // **********************************************************************************************
    // BaseFragment overrides
    // **********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Get arguments from bundle
        Bundle arguments = getArguments();
        // With no arguments, mIsReferenceApp keeps its default of false.
        if (arguments != null) {
            mIsReferenceApp = arguments.getBoolean(KEY_IS_REFERENCE_APP);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.home_section_view, container, false);

        // Reference global views
        mFooterView = mView.findViewById(R.id.home_section_footer);

        // Setup header views (if necessary)
        setupHeader();
        setupHeaderButton();

        return mView;
    }

    /**
     * This does nothing, because header taps are handled by the listener set in setupHeaderButton.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Only logs; this section has nothing to redraw by view type.
     */
    @Override
    public void updateView(int viewType) {
        Debug.v();
    }

    // **********************************************************************************************
    // HomeSectionBaseFragment methods
    // **********************************************************************************************

    protected void setupHeader() {
        // Needs mView already inflated, because every header view is looked up from it.
        Debug.v();

        // Reference header views
        mViewHeader = mView.findViewById(R.id.view_header);
        // Screen readers announce the header through the section_x string, formatted with the
        // item's name.
        mViewHeader.setContentDescription(mContext.getString(R.string.section_x, mNavigationItemAsset.getName()));

        mTitleView = mView.findViewById(R.id.text);
        mSubtitleView = mView.findViewById(R.id.subtext);

        mViewAllButton = mView.findViewById(R.id.view_button);

        // Update header views
        mTitleView.setText(mNavigationItemAsset.getName());

        // Get padding
        final int padding = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding_small);

        // A reference app shows an all-caps 14-size title with no subtitle. Otherwise the title is
        // 18 size in normal case and the subtitle is shown.
        if (mIsReferenceApp) {
            mTitleView.setAllCaps(true);
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid a
            // second scaling.
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_14));
            mSubtitleView.setVisibility(View.GONE);
        } else {
            mTitleView.setAllCaps(false);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_18));
            mSubtitleView.setVisibility(View.VISIBLE);
        }
        mTitleView.setTypeface(null, Typeface.BOLD);
        mViewAllButton.setVisibility(View.VISIBLE);

        // Set padding
        mViewHeader.setPadding(0, padding, 0, padding);
    }

    protected void setupHeaderButton() {
        // Needs setupHeader to have run first. Otherwise mViewAllButton and mViewHeader are still
        // null.
        Debug.v();

        // Update header button
        mViewAllButton.setText(getViewTextResourceId());
        mViewAllButton.setVisibility(View.VISIBLE);

        // Setup listener
        mViewHeader.setOnClickListener(view -> {
            Debug.v();

            // Bookmarks open even when the item is not purchased, so in that case the button reads
            // unlock while the tap still navigates.
            if (mNavigationItemAsset.isPurchased() ||
                    "bookmarks".equals(mNavigationItemAsset.getNavigationDestination())) {
                if (NavigationDestination.isTopic(mNavigationItemAsset.getNavigationDestination())) {
                    // Clear any Topic IDs (if necessary)
                    mNavigationItemAsset.setExtraString(null);
                }

                FragmentFactory.setFragment((Activity) mContext, mNavigationItemAsset);
            } else {
                // The upgrade source string is formatted with the item id, so analytics can tell
                // which section header was tapped.
                FragmentFactory.showUpgradeScreen(mContext,
                        mContext.getString(R.string.property_upgrade_screen_source_home_screen_nav_item_header_x,
                                mNavigationItemAsset.getId()));
            }
        });
    }

}
