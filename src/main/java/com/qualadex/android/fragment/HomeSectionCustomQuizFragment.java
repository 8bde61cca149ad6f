/*
 * Builds a card-row home section whose footer offers quiz creation, and picks that footer from the
 * number of items the loader returned. onCreate replaces the default quiz limit of 25 with a
 * product variable. Each onDataLoaded first lets the parent fill the card adapter, then rebuilds
 * the footer from the item count. With zero items the footer is an explanatory panel with a create
 * button. Otherwise the footer is just the button. A click checks purchase state and the limit at
 * click time and leads to the upgrade screen, a limit dialog or the quiz builder.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.loader.HomeSectionBaseLoader;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.HashMap;

public class HomeSectionCustomQuizFragment extends HomeSectionExtendedCardsFragment {
    // **********************************************************************************************
    // Fields
    // **********************************************************************************************

    // ints
    private int mQuizLimit = 25;

    // **********************************************************************************************
    // Factory methods
    // **********************************************************************************************

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment HomeSectionCustomQuizFragment.
     */
    public static HomeSectionCustomQuizFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v(navigationItemAsset);

        // Only the navigation item goes into the bundle, under the key the sibling factories use.
        // The reference-app flag is never stored, so HomeSectionFragment.onCreate reads it as
        // false from Bundle.getBoolean's default.
        HomeSectionCustomQuizFragment fragment = new HomeSectionCustomQuizFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    // **********************************************************************************************
    // Private methods
    // **********************************************************************************************

    private void setupView(int numberOfQuizzes) {
        // Runs after every load, and removeAllViews above makes each call replace the footer
        // instead of stacking a second button.
        Debug.v("numberOfQuizzes: %d", numberOfQuizzes);

        // Get the inflater
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Clear previous view (if it exists)
        mFooterView.removeAllViews();

        // Setup the footer view
        final View view;

        // An empty list gets the panel with a title and subtitle; any other count gets only the
        // button layout. Both layouts must contain btn_create_quiz, because the lookup below runs
        // on either one.
        if (numberOfQuizzes == 0) {
            view = inflater.inflate(R.layout.home_section_custom_quiz_footer, mFooterView, false);

            // Setup title view
            TextView textTitle = view.findViewById(R.id.title);

            // The product variable is read with a null default, so when it is not defined the
            // title keeps the text from the layout.
            String customQuizHeaderText = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.custom_quiz_header_text), null);

            if (customQuizHeaderText != null) {
                textTitle.setText(customQuizHeaderText);
            }

            // Setup detail text view
            TextView textSubTitle = view.findViewById(R.id.subtitle);

            String customQuizDetailText = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.custom_quiz_detail_text), null);

            if (customQuizDetailText != null) {
                textSubTitle.setText(customQuizDetailText);
            }
        } else {
            // With at least one quiz, the footer is only the button, with no title or subtitle.
            view = inflater.inflate(R.layout.view_custom_quiz_button, mFooterView, false);
        }

        // Get purchase state
        boolean bLocked = !mNavigationItemAsset.isPurchased();

        // bLocked is taken once when the view is built and sets only the lock icon and the content
        // description. The click handler reads isPurchased again, so a purchase made later is
        // honoured on the next tap even though the icon still shows the lock.
        Debug.v("purchased: %b", !bLocked);

        // Setup create quiz button
        Button btnCreateQuiz = view.findViewById(R.id.btn_create_quiz);

        // Setup drawable
        btnCreateQuiz.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                bLocked ? R.drawable.icon_lock_card : 0, 0);

        // Setup content description
        int resId = bLocked ? R.string.lock : R.string.view;
        String contentDescription = mContext.getString(resId);
        btnCreateQuiz.setContentDescription(contentDescription);

        // Setup listener
        btnCreateQuiz.setOnClickListener(v -> {
            Debug.v();

            if (mNavigationItemAsset.isPurchased()) {
                // For example, with a limit of 25, a count of 25 or more opens the limit dialog
                // and 24 opens the quiz builder. The count is the one captured when the view was
                // built, not a fresh one.
                if (mNavigationItemAsset.isPurchased() && (mQuizLimit <= numberOfQuizzes)) {
                    CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                    builder.setTitle(R.string.custom_quiz_limit_reached_title);
                    builder.setSubTitle(Html.fromHtml(mContext.getString(R.string.custom_quiz_limit_reached_subtitle)));
                    builder.setPositiveButton(R.string.got_it, (dialog, which) -> {
                        Debug.v();
                        // Dismissing the dialog with its button opens the section's full screen
                        // instead of the builder.
                        FragmentFactory.setFragment((Activity) mContext, mNavigationItemAsset);
                    });

                    builder.create().show();
                } else {
                    FragmentFactory.startQuizBuilderActivityForResults((Activity) mContext, mNavigationItemAsset);
                    Analytics.getInstance().trackEvent(R.string.event_create_custom_quiz_from_home_screen);
                }
            } else {
                // A locked tap opens the upgrade screen and logs a locked-feature event that
                // carries the navigation item id.
                FragmentFactory.showUpgradeScreen(mContext, mContext.getString(R.string.property_upgrade_screen_source_home_screen_quiz_builder_button));
                HashMap<String, String> properties = new HashMap<>();
                properties.put(mContext.getString(R.string.property_navigation_item_id), String.valueOf(mNavigationItemAsset.getId()));
                Analytics.getInstance().trackEvent(R.string.event_selected_locked_feature, properties);
            }
        });

        // Add the view to the footer
        mFooterView.addView(view);
        mFooterView.setVisibility(View.VISIBLE);
    }

    // **********************************************************************************************
    // HomeSectionExtendedCardsFragment overrides
    // **********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // The current value of 25 is passed as the default, so it stays in force when the product
        // defines no custom_quiz_limit.
        mQuizLimit = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.custom_quiz_limit), mQuizLimit);
    }

    @Override
    protected void onDataLoaded(@NonNull HomeSectionBaseLoader.SectionLoaderData data) {
        super.onDataLoaded(data);
        Debug.v();

        // The footer is built after super.onDataLoaded has given the items to the card adapter,
        // and it uses the size of the same list.
        setupView(data.items.size());
    }
}
