/*
 * Builds a fixed explainer screen about how questions and credits work. newInstance packs the
 * navigation item into the arguments bundle; onCreateView inflates the layout and fills four
 * repeated rows, each with an icon, title and details text, from fixed drawables and strings.
 * onResume then titles the toolbar from the navigation item's name, so the title shown depends
 * only on the item passed in at creation.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * A fragment explaining how questions and credits work.
 */
public class LearnMoreFragment extends BaseFragment {

    /**
     * Stores the navigation item under "key_navigation_item_asset", the same argument key that
     * ImportantDatesFragment.newInstance uses, so both fragments are built the same way.
     */
    public static LearnMoreFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        LearnMoreFragment fragment = new LearnMoreFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    //region Lifecycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_learn_more, container, false);

        final ImageView headerIcon = mView.findViewById(R.id.header_icon);
        // The header icon is resolved from a drawable name string rather than a resource id, so a
        // misspelt name here is not caught at compile time.
        Utils.setResourceDrawableFromString(mContext, headerIcon, "ic_certification_maintenance");

        // Earning credits
        final View questionsCredits = mView.findViewById(R.id.questions_credits);
        ((ImageView) questionsCredits.findViewById(R.id.icon)).setImageResource(R.drawable.icon_upgrade_checkmark_check_unfilled);
        ((TextView) questionsCredits.findViewById(R.id.title)).setText(R.string.correct_answers_credits);
        ((TextView) questionsCredits.findViewById(R.id.details)).setText(R.string.answer_correct_for_credits);

        // Question timing
        final View questionsTiming = mView.findViewById(R.id.questions_timing);
        ((ImageView) questionsTiming.findViewById(R.id.icon)).setImageResource(R.drawable.ic_cards);
        ((TextView) questionsTiming.findViewById(R.id.title)).setText(R.string.answer_one_at_a_time);
        ((TextView) questionsTiming.findViewById(R.id.details)).setText(R.string.answer_questions_at_your_pace);

        // Missed questions
        final View questionsMissed = mView.findViewById(R.id.questions_missed);
        ((ImageView) questionsMissed.findViewById(R.id.icon)).setImageResource(R.drawable.icon_incorrect);
        ((TextView) questionsMissed.findViewById(R.id.title)).setText(R.string.missed_question_try_again);
        ((TextView) questionsMissed.findViewById(R.id.details)).setText(R.string.missed_question_served_up_new_in_future);

        // Credits and renewal
        final View recertify = mView.findViewById(R.id.recertify);
        // Each row shares the ids icon, title and details, so every lookup is scoped to its own
        // row view rather than to mView.
        final ImageView iconView = recertify.findViewById(R.id.icon);
        iconView.setImageResource(R.drawable.ic_award_outline);
        // Only this row's icon is given a fixed pixel height from dimen_40; the other three rows
        // keep the height set in their layout.
        iconView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.dimen_40);
        ((TextView) recertify.findViewById(R.id.title)).setText(R.string.credits_tally_renewal);
        ((TextView) recertify.findViewById(R.id.details)).setText(R.string.track_progress_with_statistics);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume rather than once, so the title is shown again when the user returns
        // to this screen.
        setToolbarTitle(mNavigationItemAsset.getName());
    }

    @Override
    public void updateView(int position) {
    }

    //endregion Lifecycle

    //region Listeners

    @Override
    public void onClick(View v) {

    }

    //endregion Listeners
}
