/*
 * Shows a section's navigation items as equally sized home cards and opens the right screen when
 * one is tapped. setData or updateAdapter first computes the shared layout state: card width,
 * title line count and horizontal text gravity. Only then does it notify, so every card bound
 * afterwards uses the same values. onBindViewHolder applies that state to each card and installs a
 * click listener that switches on the item's navigation destination. Each start method then loads
 * the matching assets and hands them to FragmentFactory. The context is cast to Activity, and for
 * the empty-flashcards message to BaseActivity, so it must be one.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.TopicAsset;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

public class HomeSectionExtendedCardsAdapter extends RecyclerView.Adapter<HomeSectionExtendedCardsAdapter.ViewHolder> {

    /**
     * Title line counts: one for a lone full-width card without images, two when images are shown,
     * three otherwise.
     */
    private static final int NUM_OF_LINES_1 = 1;
    private static final int NUM_OF_LINES_2 = 2;
    private static final int NUM_OF_LINES_3 = 3;

    private Context mActivity;
    /**
     * Elements are cast to NavigationItemAsset throughout, so every entry must be one. setData
     * stores the caller's list itself rather than a copy.
     */
    private ArrayList<Asset> mData = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    private NavigationItemAsset mNavigationItemAsset;
    /**
     * These three values stay at zero until calculateCardSize runs through setData or
     * updateAdapter.
     */
    private int mCardWidth;
    private int mNumberOfLines;
    private int mTextHorizontalGravity;
    private float mCardTitleFontSize;
    private boolean mShowSimpleFilters;
    private boolean mDisplayImages;

    public HomeSectionExtendedCardsAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationAsset, boolean displayImages) {
        Debug.v();
        mActivity = context;
        mLayoutInflater = LayoutInflater.from(context);
        mNavigationItemAsset = navigationAsset;
        mDisplayImages = displayImages;
        // getDimension returns pixels, and dividing by density yields the unit that
        // TextView.setTextSize(float) expects. For example, a 32px dimension at density 2.0 gives
        // 16.
        mCardTitleFontSize = mActivity.getResources().getDimension(R.dimen.text_size_16) / mActivity.getResources().getDisplayMetrics().density;
        // The computed size is passed as the fallback value for the product variable lookup.
        mCardTitleFontSize = AssetHelper.loadProductVar(mActivity, mActivity.getString(R.string.card_title_font_size), mCardTitleFontSize);
        Debug.v("cardTitleFontSize: %s", mCardTitleFontSize);
        mShowSimpleFilters = ApptimizeHelper.getShowSimpleFilters(mActivity);
        Debug.v("showSimpleFilters: %b", mShowSimpleFilters);
    }

    private void calculateCardSize() {
        Debug.v();

        // A single full-width card is used only when all three conditions hold: the section is not
        // custom_quiz, images are off and there is exactly one item. For example, a 1080px screen
        // with 48px padding gives a 1080 - 96 = 984px card.
        if (!"custom_quiz".equals(mNavigationItemAsset.getNavigationDestination())
                && !mDisplayImages && getItemCount() == 1) {
            mNumberOfLines = NUM_OF_LINES_1;
            mTextHorizontalGravity = Gravity.CENTER_HORIZONTAL;
            mCardWidth = mActivity.getResources().getDisplayMetrics().widthPixels - (mActivity.getResources().getDimensionPixelSize(R.dimen.global_padding) * 2);

        } else {
            // Every other case starts from the fixed home card width and left-aligned text.
            mNumberOfLines = mDisplayImages ? NUM_OF_LINES_2 : NUM_OF_LINES_3;
            mTextHorizontalGravity = Gravity.START;
            mCardWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.home_card_width);

            // Widen the card to fit the widest word in all of the names.
            TextView cardTitle = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.home_section_card_title, null, false);
            cardTitle.setTextSize(mCardTitleFontSize);
            // The double cast goes through the raw type; an element that is not a
            // NavigationItemAsset throws ClassCastException here.
            for (NavigationItemAsset navItem : (ArrayList<NavigationItemAsset>) (ArrayList) mData) {
                String name = navItem.getName();
                if (name != null) {
                    // Scanner splits the name on whitespace. The width only grows, so the card
                    // ends up at least as wide as the widest single word. For example, a base of
                    // 300 and a widest word of 340 give 340 before padding.
                    Scanner scanner = new Scanner(name);
                    while (scanner.hasNext()) {
                        String word = scanner.next();
                        Rect bounds = new Rect();
                        cardTitle.getPaint().getTextBounds(word, 0, word.length(), bounds);
                        mCardWidth = Math.max(mCardWidth, bounds.width());
                    }
                }
            }

            // Add the padding.
            mCardWidth += (mActivity.getResources().getDimensionPixelSize(R.dimen.global_padding) * 2);
        }

        Debug.v("numberOfLines: %d, cardMinWidth: %d", mNumberOfLines, mCardWidth);
    }

    private void openAssetPager(@NonNull ArrayList<? extends BaseAsset> assets, int selectedIndex) {
        Debug.v();
        // The progress meter is sized to the asset count with every other counter at zero.
        // setIndex then chooses the page shown first.
        ProgressMeterData progressMeterData = new ProgressMeterData(mActivity, assets.size(), 0, 0, 0, 0, 0, false, 0, null);
        progressMeterData.setIndex(selectedIndex);
        FragmentFactory.setFragment((Activity) mActivity, mNavigationItemAsset, assets, progressMeterData);
    }

    private void startAttachments(@NonNull NavigationItemAsset navigationAsset) {
        Debug.v("navigationItem: %s", navigationAsset);
        // The tapped item supplies the attachment to open, and the playlist is built from the
        // section's items.
        AttachmentAsset selectedAttachment = (AttachmentAsset) navigationAsset.getExtraParcelable();
        ArrayList<AttachmentAsset> assets = new ArrayList<>();
        for (NavigationItemAsset item : (ArrayList<NavigationItemAsset>) (ArrayList) mData) {
            // Only purchased items are considered, and of those only audio or video attachments
            // join the list passed to the media player.
            if (item.isPurchased()) {
                AttachmentAsset attachment = (AttachmentAsset) item.getExtraParcelable();
                if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachment)) {
                    assets.add(attachment);
                }
            }
        }
        MediaHelper.startMediaAttachments(mActivity, selectedAttachment, assets);
    }

    private void startFlashcards(@NonNull NavigationItemAsset navigationAsset) {

        // Load.
        Debug.v("Category ids: %s", Arrays.toString(navigationAsset.getExtraInts()));
        ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
        // The extra ints hold category ids and are iterated without a null check, so flashcard
        // items need them set.
        for (int categoryId : navigationAsset.getExtraInts()) {
            // Only unanswered flashcards are loaded, and the results for all categories are
            // combined into one list.
            flashcardAssets.addAll(AssetHelper.loadFlashcardsForCategoryWithFlashcardStatusId(mActivity, null, categoryId, FlashcardStatus.getInstance(mActivity).unanswered, true));
        }

        // When nothing is left to answer, no screen opens. A long snackbar appears instead, if the
        // activity has a coordinator layout, and its wording depends on the simple-filters flag.
        if (flashcardAssets.size() == 0) {
            CoordinatorLayout coordinatorLayout = ((BaseActivity) mActivity).getCoordinatorLayout();
            if (coordinatorLayout != null) {
                Snackbar.make(coordinatorLayout, mShowSimpleFilters ? R.string.answered_all_questions_in_category_without_filters : R.string.answered_all_questions_in_category_with_filters, Snackbar.LENGTH_LONG).show();
            }
            return;
        }

        // Randomize.
        flashcardAssets = Utils.randomizeFlashcards(flashcardAssets);

        // Start.
        FragmentFactory.setFragment((Activity) mActivity, navigationAsset, flashcardAssets);
    }

    private void startMnemonics(@NonNull NavigationItemAsset navigationAsset) {
        Debug.v();

        // Create the list of mnemonic assets.
        int selectedIndex = 0;
        // The list is raw so that whatever loadMnemonic returns can be added as is.
        ArrayList mnemonics = new ArrayList<>();
        if (navigationAsset.getExtraInts() != null) {
            for (int i = 0; i < navigationAsset.getExtraInts().length; ++i) {
                int mnemonicId = navigationAsset.getExtraInts()[i];
                mnemonics.add(AssetHelper.loadMnemonic(mActivity.getContentResolver(), String.valueOf(mnemonicId)));
                // selectedIndex is the position of the tapped card's own resource id. It stays 0
                // if there is no match, and the last match wins if an id repeats.
                if (mnemonicId == navigationAsset.getResourceId()) {
                    selectedIndex = i;
                }
            }
        }

        // Set additional progress meter data.
        ProgressMeterData progressMeterData = new ProgressMeterData(mActivity, mnemonics.size(), 0, 0, 0, 0, 0, false, FlashcardStatus.getInstance(mActivity).unanswered, null);
        progressMeterData.setIndex(selectedIndex);

        // With several mnemonics the title is the section's name, otherwise the card's name.
        navigationAsset.setExtraString(mnemonics.size() > 1 ? mNavigationItemAsset.getName() : navigationAsset.getName());

        // Start
        FragmentFactory.setFragment((Activity) mActivity, navigationAsset, mnemonics, progressMeterData);
    }

    private void startNavigationItem(@NonNull NavigationItemAsset navigationAsset) {
        Debug.v();
        FragmentFactory.setFragment((Activity) mActivity, navigationAsset);
    }

    private void startSingleTopic(@NonNull NavigationItemAsset navigationAsset) {
        Debug.v("navigationItem: %s", navigationAsset);
        // The topic is looked up by resource id; if none is found, the tap does nothing.
        TopicAsset selectedTopic = AssetHelper.loadTopicAsset(mActivity, navigationAsset.getResourceId());
        if (selectedTopic != null) {
           // Reference topics open as a normal navigation screen; any other topic opens alone in
           // the asset pager.
           if ("Reference".equalsIgnoreCase(selectedTopic.getTopicType())) {
                startNavigationItem(navigationAsset);
            } else {
               ArrayList<TopicAsset> assets = new ArrayList<>();
               assets.add(selectedTopic);
               openAssetPager(assets, 0);
            }
        }
    }

    private void startTopics(@NonNull NavigationItemAsset navigationAsset) {
        Debug.v("navigationItem: %s", navigationAsset);
        Parcelable parcelable = navigationAsset.getExtraParcelable();
        // A tap on an item whose extra parcelable is not a TopicAsset does nothing.
        if (parcelable instanceof TopicAsset) {
            TopicAsset selectedTopic = (TopicAsset) parcelable;
            if ("Reference".equalsIgnoreCase(selectedTopic.getTopicType())) {
                startNavigationItem(navigationAsset);
            } else {
                ArrayList<TopicAsset> assets = new ArrayList<>();
                // The pager receives every purchased non-reference topic in section order. Each
                // purchased item's parcelable is cast to TopicAsset, so all of them must carry
                // one.
                for (NavigationItemAsset item : (ArrayList<NavigationItemAsset>) (ArrayList) mData) {
                    if (item.isPurchased()) {
                        TopicAsset topic = (TopicAsset) item.getExtraParcelable();
                        if (!"Reference".equalsIgnoreCase(topic.getTopicType())) {
                            assets.add(topic);
                        }
                    }
                }
                // If the selected topic is not in the list, for instance because its own item is
                // not purchased, indexOf returns -1 and that value is passed as the index.
                openAssetPager(assets, assets.indexOf(selectedTopic));
            }
        }
    }

    private void startUpgradeScreen(@NonNull NavigationItemAsset navigationAsset) {
        Debug.v();
        FragmentFactory.setFragment((Activity) mActivity, navigationAsset);
    }

    private void startWebpages(@NonNull NavigationItemAsset navigationAsset) {
        Debug.v("Category ids: %s", Arrays.toString(navigationAsset.getExtraInts()));
        ArrayList webPageAssets = new ArrayList<>();
        // Web pages from every listed category are concatenated in id order; as with flashcards,
        // the extra ints must be non-null.
        for (int categoryId : navigationAsset.getExtraInts()) {
            webPageAssets.addAll(AssetHelper.loadWebPages(mActivity.getContentResolver(), String.valueOf(categoryId)));
        }
        FragmentFactory.setFragment((Activity) mActivity, navigationAsset, webPageAssets);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setData(@NonNull ArrayList<Asset> assets) {
        Debug.v();
        // The list is kept by reference, so later changes made to it by the caller appear only
        // after updateAdapter is called.
        mData = assets;
        updateAdapter();
    }

    public void updateAdapter() {
        Debug.v();
        // Sizing must come before the notify so that rebinding picks up the new width and line
        // count.
        calculateCardSize();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        final NavigationItemAsset asset = (NavigationItemAsset) mData.get(position);

        // Parent.
        holder.cardView.getLayoutParams().width = mCardWidth;

        // Simulate an ImageView with minimum width.
        if (holder.image != null) {
            // The minimum width makes the image area span the card even when no bitmap is loaded.
            holder.image.setMinimumWidth(mCardWidth);

            // Get and format the image url or the local asset path.
            String source = null;
            Parcelable extraParcelable = asset.getExtraParcelable();
            // Only CategoryAsset items supply an image; for any other item, source stays null.
            if (extraParcelable instanceof CategoryAsset) {
                source = ((CategoryAsset) extraParcelable).getSmallImageUrl();
                if (!TextUtils.isEmpty(source)) {
                    // A local copy of the small image is preferred when one exists; otherwise the
                    // URL is used.
                    String path = Utils.getImagePathIfExists(mActivity, source, true);
                    if (path != null) {
                        source = path;
                    }
                } else {
                    // An empty URL is turned into null so that no blank path reaches Picasso.
                    source = null;
                }
            }

            // Load.
            Picasso.get()
                    .load(source)
                    .resize(mCardWidth, 0)
                    .into(holder.image);
        }

        // Subtitle.
        if (holder.subtitle != null) {
            // Recycled holders may carry an old subtitle, so an empty extra string both hides the
            // view and clears its text.
            if (TextUtils.isEmpty(asset.getExtraString())) {
                holder.subtitle.setVisibility(View.GONE);
                holder.subtitle.setText(null);
            } else {
                holder.subtitle.setGravity(Gravity.CENTER_VERTICAL | mTextHorizontalGravity);
                holder.subtitle.setVisibility(View.VISIBLE);
                // The extra string is treated as HTML markup.
                Spanned html = Html.fromHtml(asset.getExtraString());
                holder.subtitle.setText(html);
            }
        }

        // Coloring
        if (holder.cardColor != null) {
            // The color comes from the section item, so every card in the section shares it.
            holder.cardColor.setBackgroundColor(Utils.getNavigationItemColor(mActivity, mNavigationItemAsset));
        }

        // Title.
        holder.title.setLines(mNumberOfLines);
        // Bottom gravity keeps titles aligned along their last line across cards whose names take
        // up fewer lines than the fixed line count.
        holder.title.setGravity(Gravity.BOTTOM | mTextHorizontalGravity);
        holder.title.setTextSize(mCardTitleFontSize);
        holder.title.setText(asset.getName());

        // Lock.
        holder.lock.setVisibility(asset.isPurchased() ? View.GONE : View.VISIBLE);

        // Listener.
        holder.itemView.setOnClickListener(view -> {

            final String navigationDestination = asset.getNavigationDestination();
            Debug.v("navigationDestination: %s", navigationDestination);
            // A switch on a String throws NullPointerException if the destination is null.
            switch (navigationDestination) {
                case "upgrade":
                case "upgrade_subscription":
                    startUpgradeScreen(asset);
                    break;
                case "flashcards":
                case "terminology":
                    startFlashcards(asset);
                    break;
                case "web_pages":
                    startWebpages(asset);
                    break;
                case "internal_mnemonic_viewpager":
                    startMnemonics(asset);
                    break;
                case "topic":
                    // Topic cards in a topics section open a pager of all the section's topics;
                    // elsewhere they open only the tapped topic.
                    if ("topics".equals(mNavigationItemAsset.getNavigationDestination())) {
                        startTopics(asset);
                    } else {
                        startSingleTopic(asset);
                    }
                    break;
                case "attachment":
                    startAttachments(asset);
                    break;
                case "topic_categories":
                case "topics":
                    // The extra string is cleared on the item itself before the generic screen
                    // starts, which also empties its subtitle on the next bind.
                    asset.setExtraString(null);
                    // Fall through.
                default:
                    // Any destination not listed above, including upgrade-free generic ones, goes
                    // straight to FragmentFactory with just the item.
                    startNavigationItem(asset);
                    break;
            }
        });

        // Accessibility.
        holder.itemView.setContentDescription(mActivity.getString(R.string.card_x, asset.getName()));
        // Both descriptions include the item's name so that screen readers can tell cards and
        // their locks apart.
        holder.lock.setContentDescription(mActivity.getString(R.string.card_lock_x, asset.getName()));
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is chosen by the image flag fixed at construction, so every card in one
        // adapter uses the same layout.
        View itemView = mLayoutInflater.inflate(mDisplayImages ? R.layout.home_section_card_view_image : R.layout.home_section_card_view, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Views missing from the inflated layout stay null. Binding checks image, subtitle and
     * cardColor for null, but it uses title, lock and cardView directly, so both layouts must
     * contain those three.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView title;
        TextView subtitle;
        ImageView lock;
        ImageView image;
        View cardColor;

        ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            lock = itemView.findViewById(R.id.img_lock);
            image = itemView.findViewById(R.id.image);
            cardColor = itemView.findViewById(R.id.card_color);
        }
    }
}
