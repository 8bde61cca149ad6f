/*
 * Turns a navigation item into a screen. newFragment maps the item's destination string to a
 * fragment. setFragment decides whether that destination opens an activity of its own, the asset
 * pager, or a ViewActivity that hosts the fragment. Every launch packs the item as a parcelable
 * inside a nested bundle under two fixed keys, so receiving activities must read those same keys.
 * The upgrade, quiz-builder and deep-link entry points build a new item or change a copy, then
 * route it through the same private helpers.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.activity.AssetPagerActivity;
import com.qualadex.android.activity.HomeActivity;
import com.qualadex.android.activity.SearchReferenceActivity;
import com.qualadex.android.activity.SearchTabActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.fragment.AboutFragment;
import com.qualadex.android.fragment.AttachmentsFragment;
import com.qualadex.android.fragment.QuizReviewFragment;
import com.qualadex.android.fragment.StrategyFragment;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.fragment.HomeSectionExtendedCardsFragment;
import com.qualadex.android.fragment.CategoryListFragment;
import com.qualadex.android.fragment.CarnivalMessageFragment;
import com.qualadex.android.fragment.CarnivalMessageStreamFragment;
import com.qualadex.android.fragment.CategoriesMnemonicsFragment;
import com.qualadex.android.fragment.CategoriesMonographsFragment;
import com.qualadex.android.fragment.CertificationFragment;
import com.qualadex.android.fragment.CrossSellFragment;
import com.qualadex.android.fragment.CustomQuizBuilderFragment;
import com.qualadex.android.fragment.HomeFragment;
import com.qualadex.android.fragment.HomeSectionCertificationsFragment;
import com.qualadex.android.fragment.HomeSectionCustomQuizFragment;
import com.qualadex.android.fragment.HomeSectionUserCertificationsFragment;
import com.qualadex.android.fragment.HumankitFragment;
import com.qualadex.android.fragment.ImportantDatesFragment;
import com.qualadex.android.fragment.LearnMoreFragment;
import com.qualadex.android.fragment.MonographFragment;
import com.qualadex.android.fragment.PreferredSubscriptionFragment;
import com.qualadex.android.fragment.SubscriptionFragment;
import com.qualadex.android.fragment.TopicsListFragment;
import com.qualadex.android.fragment.WelcomeBackFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserCertificationAsset;

import java.util.ArrayList;

/**
 * Opens the screen of a navigation destination. Most screens are fragments (newFragment) hosted
 * by a ViewActivity; search, the reference searches, the account screens, media and the home
 * screen have activities of their own, and lists of assets open in the asset pager.
 */
public class FragmentFactory {

    /**
     * This value is passed to startActivityForResult for the quiz builder, so the caller's
     * onActivityResult sees the same code when the builder returns.
     */
    public static final int REQUEST_CODE_QUIZ_BUILDER = 400;

    /**
     * @return the fragment that shows a destination, or null for a destination whose screen is
     * not a fragment (e.g. "search", a single audio/video "attachment").
     */
    @Nullable
    public static Fragment newFragment(@NonNull Context context, @NonNull NavigationItemAsset item) {
        String destination = item.getNavigationDestination();
        Debug.v("destination: %s", destination);
        // With no destination there is nothing to map, and callers treat the null as "no
        // fragment".
        if (destination == null) {
            return null;
        }
        // Matching is exact and case-sensitive; any string not listed here reaches the default
        // branch.
        switch (destination) {
            case "home":
            case "home_reference":
            case "internal_landing":
                return HomeFragment.newInstance(item);
            case "login":
                return WelcomeBackFragment.newInstance(item);
            case "messages":
                return CarnivalMessageStreamFragment.newInstance(item);
            case "internal_carnival_message":
                return CarnivalMessageFragment.newInstance(item);
            case "monographs":
            case "monograph_category":
            case "monograph_categories":
            case "bookmarks":
            case "internal_search_reference_monographs":
                return CategoriesMonographsFragment.newInstance(item);
            case "monograph":
                return MonographFragment.newInstance(item);
            case "topic_categories":
            case "topics":
            case "interal_search_reference_topics":
                return TopicsListFragment.newInstance(item);
            case "mnemonic_categories":
                return CategoriesMnemonicsFragment.newInstance(item, false);
            case "mnemonics":
                return CategoriesMnemonicsFragment.newInstance(item, true);
            case "flashcard_categories":
            case "flashcards":
            case "term_categories":
            case "terminology":
            case "quiz_categories":
            case "quizzes":
            case "progress":
            case "web_page_categories":
            case "web_pages":
            case "internal_user_certification_review":
                return CategoryListFragment.newInstance(item);
            // The extra ints carry picked category ids. One or more ids means the user picked a
            // category; an empty array shows the category list itself.
            case "attachment_categories":
                // A picked media category lists its media in the library.
                return item.getExtraInts().length > 0 ? AttachmentsFragment.newInstance(item) : CategoryListFragment.newInstance(item);
            case "attachments":
                return AttachmentsFragment.newInstance(item);
            case "navigation_group":
                // The group's items, as the home section's cards.
                return HomeSectionExtendedCardsFragment.newInstance(item, false);
            case "topic":
                return TopicFragment.newInstance(item);
            case "exam_strategy":
            case "study_strategy":
                return StrategyFragment.newInstance(item);
            case "internal_quiz_review":
                return QuizReviewFragment.newInstance(item);
            case "internal_user_certification":
                // The item carries a user-certification id, which is swapped for the
                // certification's own id before the fragment is built.
                return CertificationFragment.newInstance(userCertificationItem(context, item));
            case "certifications":
                // A certification card names its certification; the item of the list names none.
                return item.getResourceId() != 0 ? CertificationFragment.newInstance(item)
                        : HomeSectionCertificationsFragment.newInstance(item);
            case "user_certifications":
                return HomeSectionUserCertificationsFragment.newInstance(item);
            case "custom_quiz":
                // The section with the user's quizzes; the builder opens only from its create button.
                return HomeSectionCustomQuizFragment.newInstance(item);
            case "internal_custom_quiz_builder":
                return CustomQuizBuilderFragment.newInstance(item);
            case "grad_status":
            case "grad_date":
            case "exam_date":
                return ImportantDatesFragment.newInstance(item);
            case "attachment":
                // Only a 3-D attachment has a fragment (in HumankitActivity); audio and video play
                // in PlayerActivity.
                return HumankitFragment.newInstance(item);
            case "upgrade":
            case "upgrade_subscription":
                return SubscriptionFragment.newInstance(item);
            case "purchase_order": {
                // The order is found again by the item's resource id, which showUpgradeScreen sets
                // from the order's id.
                PurchaseOrderAsset purchaseOrder = findPurchaseOrder(context, item.getResourceId());
                // Without the order the plans screen shows instead.
                return purchaseOrder != null ? PreferredSubscriptionFragment.newInstance(item, purchaseOrder)
                        : SubscriptionFragment.newInstance(item);
            }
            // Screens whose destination the code never names; content may name them.
            case "about":
                return AboutFragment.newInstance(item, 0);
            case "apps_for_you":
                return CrossSellFragment.newInstance(item);
            case "learn_more":
                return LearnMoreFragment.newInstance(item);
            // A null here makes setFragment's default branch log the destination as unsupported
            // instead of starting ViewActivity.
            default:
                Debug.v("No screen for destination: %s", destination);
                return null;
        }
    }

    /**
     * Opens the screen of the item's destination.
     */
    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset item) {
        Debug.v("item: %s", item);
        // Destinations listed here need an activity other than ViewActivity, or some loading
        // first; everything else goes to the default branch.
        String destination = item.getNavigationDestination();
        if (destination == null) {
            return;
        }
        switch (destination) {
            case "search":
                // The destination is changed on a new NavigationItemAsset, so the caller's object
                // keeps destination "search".
                item = new NavigationItemAsset(item);
                item.setNavigationDestination("internal_search_tabs");
                // Continues with the tabbed search.
            case "internal_search_tabs":
                // Both search cases end here, with the item's destination now set to
                // internal_search_tabs.
                startActivity(activity, SearchTabActivity.class, item);
                break;
            case "internal_search_reference_monographs":
            case "interal_search_reference_topics":
            case "bookmarks":
                startActivity(activity, SearchReferenceActivity.class, item);
                break;
            case "home":
            case "internal_landing":
                // CLEAR_TOP finishes any activities above an existing HomeActivity in the task, so
                // returning home does not stack a second home screen.
                activity.startActivity(intent(activity, HomeActivity.class, item).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case "login":
                // Extra int 100 hands an account screen on to signing in (see startLogin).
                if (item.getExtraInt() == 100 && activity instanceof UserAccountActivity) {
                    ((UserAccountActivity) activity).startLogin();
                    break;
                }
                // Any other login item, or extra int 100 from an activity that is not
                // UserAccountActivity, starts the account screen.
                startActivity(activity, UserAccountActivity.class, item);
                break;
            case "attachment":
                startAttachment(activity, item);
                break;
            case "term": {
                // One term: resource id the card, extra int its category.
                FlashcardAsset flashcard = AssetHelper.loadFlashcard(activity, item.getResourceId(), item.getExtraInt(), true, false);
                // A card that fails to load opens nothing; otherwise the pager shows a list
                // holding that one card.
                if (flashcard != null) {
                    ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
                    flashcards.add(flashcard);
                    setFragment(activity, item, flashcards);
                }
                break;
            }
            case "internal_mnemonic_viewpager": {
                MnemonicAsset mnemonic = AssetHelper.loadMnemonic(activity.getContentResolver(), String.valueOf(item.getResourceId()));
                // A mnemonic that cannot be found opens nothing, and no fallback screen is tried.
                if (mnemonic != null) {
                    // The page's toolbar title is the item's extra string.
                    item = new NavigationItemAsset(item);
                    item.setExtraString(item.getName());
                    ArrayList<MnemonicAsset> mnemonics = new ArrayList<>();
                    mnemonics.add(mnemonic);
                    setFragment(activity, item, mnemonics, null);
                }
                break;
            }
            default:
                // A category picked in a category list opens its content in the asset pager.
                if (item.getExtraInts().length > 0 && openCategoryContent(activity, item)) {
                    break;
                }
                // The fragment is built here only to test whether the destination is supported.
                // ViewActivity receives just the item, not this instance.
                if (newFragment(activity, item) != null) {
                    startActivity(activity, ViewActivity.class, item);
                } else {
                    Debug.v("Unsupported destination: %s", destination);
                }
                break;
        }
    }

    /**
     * Opens the assets in the asset pager, at the first one.
     */
    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset item, @NonNull ArrayList<? extends BaseAsset> assets) {
        // Delegates with no progress meter data.
        setFragment(activity, item, assets, null);
    }

    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset item, @NonNull ArrayList<? extends BaseAsset> assets,
                                   @Nullable ProgressMeterData progressMeterData) {
        Debug.v("item: %s, assets: %d", item, assets.size());
        // Every pager launch in this class goes through this call, with the item, the asset list
        // and the optional meter data.
        AssetPagerActivity.start(activity, item, assets, progressMeterData);
    }

    /**
     * Replaces the fragment in the container.
     */
    public static void commitFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
        Debug.v(fragment);
        // Replace removes whatever fragment the container held. Commit schedules the transaction
        // rather than running it at once, and it throws if the activity's state has already been
        // saved.
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Opens the plans screen; source says where it was asked for (analytics).
     */
    public static void showUpgradeScreen(@NonNull Context context, @Nullable String source) {
        showUpgradeScreen(context, null, source);
    }

    /**
     * Opens the screen of one purchase order, or the plans screen without one.
     */
    public static void showUpgradeScreen(@NonNull Context context, @Nullable PurchaseOrderAsset purchaseOrder, @Nullable String source) {
        Debug.v("purchaseOrder: %s, source: %s", purchaseOrder, source);
        // The new item carries only a destination, an optional resource id and the analytics
        // source.
        NavigationItemAsset item = new NavigationItemAsset();
        if (purchaseOrder != null) {
            item.setNavigationDestination("purchase_order");
            // If the order is gone by the time newFragment runs, its purchase_order case falls
            // back to the plans screen.
            item.setResourceId(purchaseOrder.getId());
        } else {
            item.setNavigationDestination("upgrade");
        }
        item.setExtraSource(source);
        // The context may be an Application or another non-Activity, in which case the helper adds
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(context, ViewActivity.class, item);
    }

    public static void startQuizBuilderActivityForResults(@NonNull Activity activity, @NonNull NavigationItemAsset item) {
        Debug.v();
        // The change is made on a copy, so the caller's item keeps its original destination.
        item = new NavigationItemAsset(item);
        item.setNavigationDestination("internal_custom_quiz_builder");
        // In newFragment, this destination maps to CustomQuizBuilderFragment inside ViewActivity.
        activity.startActivityForResult(intent(activity, ViewActivity.class, item), REQUEST_CODE_QUIZ_BUILDER);
    }

    /**
     * Opens a deep-linked item; a destination no screen supports is ignored.
     */
    public static void startDeeplinkNavigationItem(@NonNull Activity activity, @NonNull NavigationItemAsset item) {
        Debug.v("item: %s", item);
        // A destination that isSupported rejects is dropped silently, with no log line beyond the
        // one above.
        if (NavigationDestination.isSupported(item.getNavigationDestination())) {
            setFragment(activity, item);
        }
    }

    private static void startAttachment(@NonNull Activity activity, @NonNull NavigationItemAsset item) {
        AttachmentAsset attachment = AssetHelper.loadAttachment(activity.getContentResolver(), item.getResourceId());
        Debug.v("attachment: %s", attachment);
        // The purchase data is read on each call. A found attachment whose id is not among the
        // purchased ids opens the plans screen with the item's source, and a missing attachment
        // opens nothing.
        if (attachment != null && !PurchaseOrderHelper.getPurchaseAttachmentData(activity).purchasedAttachmentsIds.contains(attachment.getId())) {
            showUpgradeScreen(activity, item.getExtraSource());
        } else if (attachment != null) {
            ArrayList<AttachmentAsset> attachments = new ArrayList<>();
            attachments.add(attachment);
            // The single attachment is passed both as the one to start and as the whole list.
            MediaHelper.startMediaAttachments(activity, attachment, attachments);
        }
    }

    /**
     * Opens the flashcards or web pages of the item's categories; false for other destinations.
     */
    private static boolean openCategoryContent(@NonNull Activity activity, @NonNull NavigationItemAsset item) {
        String destination = item.getNavigationDestination();
        ArrayList<BaseAsset> assets = new ArrayList<>();
        // Each category's assets are appended in extra-int order. For example, flashcard ids {3,
        // 5} give the cards of category 3 followed by those of category 5.
        for (int categoryId : item.getExtraInts()) {
            if (NavigationDestination.isFlashcard(destination) || NavigationDestination.isTerminology(destination)) {
                assets.addAll(AssetHelper.loadFlashcards(activity, categoryId, true));
            } else if (NavigationDestination.isWebPage(destination)) {
                assets.addAll(AssetHelper.loadWebPages(activity.getContentResolver(), String.valueOf(categoryId)));
            } else {
                // The destination never changes inside the loop, so this return happens at the
                // first id, before anything has been loaded.
                return false;
            }
        }
        Debug.v("assets: %d", assets.size());
        // An empty result opens nothing but still returns true, so setFragment does not fall back
        // to a fragment screen.
        if (!assets.isEmpty()) {
            setFragment(activity, item, assets);
        }
        return true;
    }

    /**
     * The item of a user's certification (resource id) as the item of its certification.
     */
    @NonNull
    private static NavigationItemAsset userCertificationItem(@NonNull Context context, @NonNull NavigationItemAsset item) {
        NavigationItemAsset certificationItem = new NavigationItemAsset(item);
        // The loop does not stop at a match, so the last matching user certification decides the
        // id. With no match, the copy keeps the user-certification id.
        for (UserCertificationAsset userCertification : AssetHelper.loadUserCertifications(context, false, false)) {
            if (userCertification.getId() == item.getResourceId()) {
                certificationItem.setResourceId(userCertification.getCertificationAsset().getId());
            }
        }
        return certificationItem;
    }

    @Nullable
    private static PurchaseOrderAsset findPurchaseOrder(@NonNull Context context, int id) {
        // A linear scan over all orders; the first order with a matching id is returned, and null
        // means none matched.
        for (PurchaseOrderAsset purchaseOrder : AssetHelper.loadAllPurchaseOrders(context.getContentResolver(), null)) {
            if (purchaseOrder.getId() == id) {
                return purchaseOrder;
            }
        }
        return null;
    }

    private static void startActivity(@NonNull Context context, @NonNull Class<?> activityClass, @NonNull NavigationItemAsset item) {
        Intent intent = intent(context, activityClass, item);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, while
        // an Activity context keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Intent intent(@NonNull Context context, @NonNull Class<?> activityClass, @NonNull NavigationItemAsset item) {
        Bundle extras = new Bundle();
        // The item sits inside a nested bundle, so receivers must read "key_intent_extra" first
        // and then "key_navigation_item_asset" from it.
        extras.putParcelable("key_navigation_item_asset", item);
        return new Intent(context, activityClass).putExtra("key_intent_extra", extras);
    }
}
