/*
 * Shows one mnemonic page inside a pager and lets the user expand its subtopics, view its images,
 * page between mnemonics or start studying its flashcards. Two loaders fill the page. One supplies
 * the mnemonic itself, and the other supplies flashcard data whose studyNowState decides what the
 * action button does. onLoadFinished stores each result in mAsset or mMnemonicFlashcardsData, then
 * calls updateView with that loader's id, so each result refreshes only its own part of the
 * screen. onClick routes every button. Each subtopic records whether it is open or closed in its
 * arrow's rotation, and toggleSubtopicView reads that rotation to pick a setup, expand or collapse
 * step.
 */
package com.qualadex.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.ImagesDialogFragment;
import com.qualadex.android.loader.MnemonicAssetLoader;
import com.qualadex.android.loader.MnemonicFlashcardsLoader;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.MnemonicSubtopicAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.ui.ContentSmartView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Inherited state such as mAsset, mContext, mView, mLoaderManager, bHasNext and bHasPrevious is
 * used throughout. mAsset is always cast to MnemonicAsset here and is replaced when the mnemonic
 * loader delivers.
 */
public class MnemonicsFragment extends BasePagerLoaderFragment {

    /**
     * Constant value for the mnemonic asset loader id.
     */
    public static final int LOADER_MNEMONIC = 110;

    /**
     * Constant value for the mnemonic flashcards (study now) loader id.
     */
    public static final int LOADER_MNEMONIC_FLASHCARDS = 120;

    /**
     * Container object for all study now button configurations. For quick lookup, see {@link #updateView(int)}.
     */
    public class StudyNowButtonConfig {

        /**
         * These values are compared against mMnemonicFlashcardsData.studyNowState in both onClick
         * and updateView, which must stay in step. DEFAULT and any unlisted value fall through to
         * the plain next/done behaviour.
         */
        public static final int DEFAULT = 0;
        public static final int STUDY_NOW = 1;
        public static final int STUDY_NOW_LOCKED = 2;
    }

    /**
     * Reference for the title text view.
     */
    private TextView mTitleView;

    /**
     * Reference for the content smart view.
     */
    private ContentSmartView mContentView;

    /**
     * Reference for the subtopic holder.
     */
    private LinearLayout mSubtopicHolderView;

    /**
     * Reference for the image button.
     */
    private Button mImageButton;

    /**
     * Reference for the navigation holder view.
     */
    private View mNavigationHolder;

    /**
     * Reference for the action button.
     */
    private Button mActionButton;

    /**
     * Reference for the previous button.
     */
    private ImageButton mPreviousButton;

    /**
     * Reference for the next button.
     */
    private ImageButton mNextButton;

    /**
     * Reference for the study now data.
     */
    private MnemonicFlashcardsLoader.MnemonicFlashcardsData mMnemonicFlashcardsData = new MnemonicFlashcardsLoader.MnemonicFlashcardsData();

    /**
     * Starts studying the mnemonic's flashcards in random order.
     */
    private void continueStudying() {

        // Runs only from onClick when studyNowState is STUDY_NOW, so the flashcard list comes from
        // the finished flashcards loader.
        Debug.v();

        // Until that loader delivers, the field holds the freshly constructed data object set at
        // declaration.
        ArrayList<FlashcardAsset> flashcards = mMnemonicFlashcardsData.flashcardAssets;
        int totalFlashcards = flashcards.size();
        Debug.v("Total flashcards: %d", totalFlashcards);

        // The flashcard count is the first number passed, and every later numeric argument is
        // zero, so the study session starts from an empty tally. For example, 12 flashcards give a
        // meter totalling 12.
        ProgressMeterData progressMeterData = new ProgressMeterData(mContext, totalFlashcards, 0, 0, 0, 0, 0, false, FlashcardStatus.getInstance(mContext).unanswered, null);

        // The study screen receives this shuffled list, not the list in the loader's order.
        ArrayList<FlashcardAsset> randomFlashcards = Utils.randomizeFlashcards(flashcards);

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        // The destination string picks the screen FragmentFactory opens for the shuffled cards and
        // the meter.
        navigationItemAsset.setNavigationDestination("flashcard_categories");

        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset, randomFlashcards, progressMeterData);
    }

    /**
     * Returns a new instance of this fragment with the given arguments.
     *
     * @return The {@link MnemonicsFragment}.
     */
    public static MnemonicsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull MnemonicAsset mnemonic, int index, boolean hasPrevious, boolean hasNext) {

        // Page index and neighbour flags let the pager page decide later whether its previous and
        // next controls are shown.
        Debug.v("mnemonic: %s, index: %d, hasPrevious: %b, hasNext: %b", mnemonic, index, hasPrevious, hasNext);

        MnemonicsFragment fragment = new MnemonicsFragment();

        Bundle bundle = new Bundle();
        // Fragment arguments are kept by the framework across fragment recreation, so the mnemonic
        // and navigation flags survive configuration changes.
        bundle.putParcelable("key_id", mnemonic);
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        bundle.putInt("key_index", index);
        bundle.putBoolean("key_nav_previous", hasPrevious);
        bundle.putBoolean("key_nav_next", hasNext);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Shows the talk to an expert email screen with asset details automatically prepended to body.
     */
    private void showTalkToAnExpert() {
        // Opened from the options menu item action_talk_to_an_expert.
        Debug.v();

        // prepare the asset info to the include in the body
        String assetInfo = null;
        // When mAsset is null, assetInfo stays null and is still passed to the email_intro format
        // string.
        if (mAsset != null) {
            // Three HTML paragraphs label the mnemonic title, its id and its text, each with a
            // localized label from resources.
            String assetStringFormat = "<p>%s: %s</p><p>%s: %s</p><p>%s: %s</p>";
            assetInfo = String.format(Locale.US, assetStringFormat, getString(R.string.mnemonic), ((MnemonicAsset) mAsset).getTitle(), getString(R.string.mnemonic_id), mAsset.getId(), getString(R.string.text), ((MnemonicAsset) mAsset).getText());
        }

        // create and start the builder
        Utils.SupportEmailIntentBuilder intentBuilder = new Utils.SupportEmailIntentBuilder((Activity) mContext);
        // The body is the formatted intro followed directly by the app and device details.
        intentBuilder.setBody(getString(R.string.email_intro, assetInfo) + Utils.getAppAndDeviceInfo(mContext));
        intentBuilder.startIntent();
    }

    /**
     * Expands/collapses a subtopic view.
     *
     * @param view          The parent subtopic view.
     * @param subtopicAsset The subtopic asset.
     */
    private void toggleSubtopicView(View view, MnemonicSubtopicAsset subtopicAsset) {

        // Called once per subtopic from updateView to set it up, and afterwards from the header's
        // click listener to open or close it.
        Debug.v();

        View headerHolder = view.findViewById(R.id.header_holder);
        ImageView arrow = view.findViewById(R.id.arrow);
        TextView title = view.findViewById(R.id.title);
        FrameLayout collapsibleHolder = view.findViewById(R.id.collapsible_holder);

        // gather initial dimensions
        ContentSmartView contentView = view.findViewById(R.id.content);

        // The content is measured at its current width with unbounded height, which gives the full
        // height it needs when expanded. Only the expand and collapse branches use this
        // measurement.
        int width = contentView.getWidth();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(widthSpec, heightSpec);

        ViewGroup.LayoutParams layoutParams = collapsibleHolder.getLayoutParams();

        ValueAnimator animator;
        final int measuredHeight;
        // The arrow rotation is the open/closed state: 90 means collapsed and 270 means expanded.
        // Any other value, as on a freshly inflated view, means the subtopic is not yet set up.
        int rotation = (int) arrow.getRotation();

        int start;
        int end;

        switch (rotation) {
            case 90: {

                // expand animation, open this view
                Debug.v("expand");

                // For example, content measuring 300 px animates the holder height from 0 to 300.
                start = 0;
                end = contentView.getMeasuredHeight();
                animator = ValueAnimator.ofInt(start, end);
                animator.setDuration(getResources().getInteger(R.integer.animation_duration));

                // After expanding, the height becomes WRAP_CONTENT, so later changes to the
                // content resize the holder instead of being clipped at the measured size.
                measuredHeight = FrameLayout.LayoutParams.WRAP_CONTENT;

                arrow.setRotation(270);
                title.setTypeface(null, Typeface.BOLD);
                headerHolder.setBackgroundColor(ContextCompat.getColor(mContext, R.color.primary_60_transparent));

                break;
            }
            case 270: {

                // collapse animation, close this view
                Debug.v("collapse");

                // Collapsing runs the expand animation in reverse, from the measured height down
                // to 0, and the final height stays 0.
                start = contentView.getMeasuredHeight();
                end = 0;
                animator = ValueAnimator.ofInt(start, end);

                animator.setDuration(getResources().getInteger(R.integer.animation_duration));

                measuredHeight = end;

                arrow.setRotation(90);
                title.setTypeface(null, Typeface.NORMAL);
                headerHolder.setBackgroundColor(ContextCompat.getColor(mContext, R.color.primary_10_transparent));

                break;
            }
            default: {

                // setup the content, let the expand animation occur after
                Debug.v("setup");

                // A zero-length 0 to 0 animation reuses the shared listeners below, so a new
                // subtopic ends with its holder at height 0, collapsed.
                start = 0;
                end = 0;
                animator = ValueAnimator.ofInt(start, end);
                animator.setDuration(0);

                measuredHeight = end;

                arrow.setRotation(90);
                title.setTypeface(null, Typeface.NORMAL);
                headerHolder.setBackgroundColor(ContextCompat.getColor(mContext, R.color.primary_10_transparent));

                headerHolder.setContentDescription(subtopicAsset.getTitle());

                // The listener calls this method again. By then the rotation is 90, so the first
                // tap expands the subtopic.
                headerHolder.setOnClickListener(v -> toggleSubtopicView(view, subtopicAsset));

                title.setText(subtopicAsset.getTitle());
                // Title and content are filled only in this setup branch, so toggling never
                // rebinds them.
                contentView.setContent(subtopicAsset, subtopicAsset.getRawContent());

                break;
            }
        }

        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener((valueAnimator) -> {
            // Each animation frame writes the current animated height into the same layout params
            // object and reapplies it.
            layoutParams.height = (int) valueAnimator.getAnimatedValue();
            collapsibleHolder.setLayoutParams(layoutParams);
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Debug.v();
                // The end height is forced once more at the finish, which is how WRAP_CONTENT
                // replaces the last animated pixel value after an expand.
                layoutParams.height = measuredHeight;
                collapsibleHolder.setLayoutParams(layoutParams);
            }
        });

        animator.start();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both loaders start together, and each result returns to onLoadFinished tagged with its
        // id.
        mLoaderManager.initLoader(LOADER_MNEMONIC, null, this);
        mLoaderManager.initLoader(LOADER_MNEMONIC_FLASHCARDS, null, this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_view_image:
                // The dialog shows the images of whichever mnemonic mAsset holds at the moment of
                // the click.
                ImagesDialogFragment.newInstance(((MnemonicAsset) mAsset).getImages()).show(getFragmentManager(), ImagesDialogFragment.class.getSimpleName());
                break;
            case R.id.lbl_flip:

                // The flip/action button has three meanings, matching the label and icon
                // updateView gave it for the same state.
                switch (mMnemonicFlashcardsData.studyNowState) {

                    case StudyNowButtonConfig.STUDY_NOW:
                        continueStudying();
                        break;
                    case StudyNowButtonConfig.STUDY_NOW_LOCKED:
                        // The upgrade screen receives a source string that embeds this mnemonic's
                        // id.
                        FragmentFactory.showUpgradeScreen(mContext, mContext.getString(R.string.property_upgrade_screen_source_mnemonic_screen_flashcards_button_x, mAsset.getId()));
                        break;
                    default:
                        // In the default state the action button reads Next or Done and simply
                        // advances the pager.
                        nextModel();
                        break;
                }
                break;

            case R.id.btn_previous:
                previousModel();
                break;
            case R.id.btn_next:
                nextModel();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // These properties are collected here and sent later with the viewed-mnemonic event in
        // sendAnalytics. This requires mAsset to be set before onCreate runs.
        addAnalyticsProperty(R.string.mnemonic_id, String.valueOf(mAsset.getId()));
        addAnalyticsProperty(R.string.property_mnemonic_category_id, String.valueOf(((MnemonicAsset) mAsset).getCategoryId()));
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        Debug.v("Loader id: %s", id);

        Loader loader;

        switch (id) {

            case LOADER_MNEMONIC:
                // The mnemonic loader is keyed by the mnemonic id as a string.
                loader = new MnemonicAssetLoader(mContext, String.valueOf(mAsset.getId()));
                break;
            case LOADER_MNEMONIC_FLASHCARDS:
                // The flashcards loader receives the whole asset rather than just its id.
                loader = new MnemonicFlashcardsLoader(mContext, (MnemonicAsset) mAsset);
                break;
            default:
                // Any other id is handled by the base pager loader fragment.
                loader = super.onCreateLoader(id, args);
                break;
        }

        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Debug.v();

        mView = inflater.inflate(R.layout.fragment_mnemonics, container, false);

        mTitleView = mView.findViewById(R.id.title);
        mContentView = mView.findViewById(R.id.content);
        // The image button stays in its layout-defined visibility until updateView finds images.
        mImageButton = mView.findViewById(R.id.btn_view_image);
        mImageButton.setOnClickListener(this);

        mNavigationHolder = mView.findViewById(R.id.navigation_buttons);
        // Navigation stays hidden until the flashcards loader finishes and updateView configures
        // the buttons.
        mNavigationHolder.setVisibility(View.GONE);

        mActionButton = mView.findViewById(R.id.lbl_flip);
        mActionButton.setOnClickListener(this);

        mPreviousButton = mView.findViewById(R.id.btn_previous);
        mPreviousButton.setOnClickListener(this);

        mNextButton = mView.findViewById(R.id.btn_next);
        mNextButton.setOnClickListener(this);

        mSubtopicHolderView = mView.findViewById(R.id.subtopic_holder);

        return mView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        Debug.v("Loader id: %s", loader.getId());

        switch (loader.getId()) {

            // mnemonic
            case LOADER_MNEMONIC:

                // The loaded asset replaces the current one before the view is refreshed and
                // analytics are attempted.
                mAsset = (MnemonicAsset) data;
                updateView(LOADER_MNEMONIC);

                // Tracking here takes effect only if this page is already visible; otherwise
                // setUserVisibleHint tracks it later.
                sendAnalytics();

                break;
            case LOADER_MNEMONIC_FLASHCARDS:

                mMnemonicFlashcardsData = (MnemonicFlashcardsLoader.MnemonicFlashcardsData) data;
                updateView(LOADER_MNEMONIC_FLASHCARDS);

                break;
            default:
                super.onLoadFinished(loader, data);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Debug.v();

        // Only the talk-to-an-expert item is handled here; every other item goes to the
        // superclass.
        if (item.getItemId() != R.id.action_talk_to_an_expert) {
            return super.onOptionsItemSelected(item);
        }

        showTalkToAnExpert();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        Debug.v();

        // This rebuilds the mnemonic part of the page, including recreating the subtopic views, so
        // every subtopic reappears collapsed after a resume.
        updateView(LOADER_MNEMONIC);
        setToolbarTitle(mNavigationItemAsset.getExtraString());
    }

    @Override
    protected void sendAnalytics() {

        // make sure this isn't done on a preload page and we have been attached to the activity
        if (mContext != null && getUserVisibleHint()) {

            Analytics.getInstance().trackEvent(R.string.event_viewed_mnemonic, mAnalyticsProperties);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Debug.v(isVisibleToUser);

        // Runs after super, so sendAnalytics sees the new hint and tracks the event only when the
        // page becomes visible.
        sendAnalytics();
    }

    @Override
    public void updateView(int loaderId) {

        Debug.v();

        switch (loaderId) {

            case LOADER_MNEMONIC:

                // Nothing is drawn until the mnemonic is available.
                if (mAsset != null) {

                    mTitleView.setText(((MnemonicAsset) mAsset).getTitle());
                    mTitleView.setContentDescription(((MnemonicAsset) mAsset).getTitle());
                    mContentView.setContent(mAsset, ((MnemonicAsset) mAsset).getRawContent());

                    // The image button is only ever made visible here, never hidden again.
                    if (((MnemonicAsset) mAsset).getImages().size() > 0) {
                        mImageButton.setVisibility(View.VISIBLE);
                    }

                    // build the subtopics using their own templates
                    ArrayList<MnemonicSubtopicAsset> subtopicAssets = ((MnemonicAsset) mAsset).getMnemonicSubtopics();
                    if (subtopicAssets.size() > 0) {

                        LayoutInflater inflater = LayoutInflater.from(mContext);

                        // Old subtopic views are cleared before re-adding, so repeated updates
                        // from load and resume do not duplicate them. The clear happens only when
                        // the new list is non-empty.
                        mSubtopicHolderView.removeAllViews();
                        for (MnemonicSubtopicAsset asset : subtopicAssets) {

                            // Each view is inflated without being attached, set up through the
                            // default branch of toggleSubtopicView, then added.
                            View view = inflater.inflate(R.layout.mnemonic_subtopic_view, mSubtopicHolderView, false);
                            toggleSubtopicView(view, asset);
                            mSubtopicHolderView.addView(view);
                        }
                    }
                }

                break;
            case LOADER_MNEMONIC_FLASHCARDS:

                switch (mMnemonicFlashcardsData.studyNowState) {

                    case StudyNowButtonConfig.STUDY_NOW:
                        // The button label is a product-specific value, with the generic study_now
                        // text passed as the default.
                        mActionButton.setText(AssetHelper.loadProductVar(mContext, getString(R.string.mnemonics_study_now_button_title), getString(R.string.study_now)));
                        mActionButton.setBackgroundResource(R.drawable.btn_negative_color);
                        break;
                    case StudyNowButtonConfig.STUDY_NOW_LOCKED:
                        // The locked state adds a lock icon at the button's end, and the click
                        // opens the upgrade screen instead.
                        mActionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_lock_text_primary, 0);
                        mActionButton.setText(AssetHelper.loadProductVar(mContext, getString(R.string.mnemonics_study_now_button_title), getString(R.string.study_now)));
                        mActionButton.setBackgroundResource(R.drawable.btn_negative_color);
                        break;
                    case StudyNowButtonConfig.DEFAULT:
                    default:
                        // In the default state the action button itself moves forward, showing
                        // Done on the last page, so the separate next arrow is hidden.
                        mActionButton.setText(bHasNext ? R.string.next : R.string.done);
                        mNextButton.setVisibility(View.INVISIBLE);
                        break;
                }

                // The previous arrow is hidden on the first page. It is never shown again here,
                // because the layout's visibility is relied on otherwise.
                if (!bHasPrevious) {
                    mPreviousButton.setVisibility(View.INVISIBLE);
                }

                // The navigation row appears only after the flashcards data arrives, because the
                // action button's meaning depends on it.
                mNavigationHolder.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

    }
}
