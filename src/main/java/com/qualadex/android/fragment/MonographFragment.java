/*
 * Shows a drug monograph by rendering a product-specific Mustache template into a ContentWebView.
 * All of the work happens in onCreateView: it loads the monograph by the navigation item's
 * resource id, then fills a map with standard fields plus every entry from the monograph's data
 * attributes. It renders that map through the template and hands the result to the web view. The
 * same monograph is attached to the bookmark/note menu in CustomCoordinatorLayout. Analytics
 * events carry the monograph's and its category's details, and the category is looked up again for
 * each event.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.gson.JsonElement;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.MonographAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentWebView;
import com.qualadex.android.ui.CustomCoordinatorLayout;
import com.samskivert.mustache.Mustache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MonographFragment extends BaseFragment implements CustomCoordinatorLayout.ViewActions {

    private ContentWebView mContentWebView;
    private CustomCoordinatorLayout mCustomCoordinatorLayout;

    /**
     * Reference for the monograph asset.
     */
    private MonographAsset mMonograph;

    /**
     * Returns a human readable time given two dates in milliseconds.
     *
     * @param now  The current date in milliseconds.
     * @param date The date in milliseconds.
     * @return The human readable time.
     */
    private String getReadableTime(long now, long date) {
        // A date of 0 means no date and renders as an empty string. Otherwise the result is a
        // relative span rounded to whole days; a date two days before now reads like "2 days ago".
        return date == 0 ? "" : (String) DateUtils.getRelativeTimeSpanString(date, now, DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Returns a new instance of this fragment with the given arguments.
     *
     * @return The {@link MonographFragment}.
     */
    public static MonographFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {

        Debug.v();

        MonographFragment monographFragment = new MonographFragment();

        Bundle bundle = new Bundle();
        // Only the navigation item is stored. Its resource id, extra string and extra int carry
        // the monograph id, the display name and the category id.
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);

        monographFragment.setArguments(bundle);

        return monographFragment;
    }

    @Override
    public void onButtonPrimaryClick() {

        Debug.v();
    }

    @Override
    public void onButtonSecondaryClick(@NonNull AssetAssociable assetAssociable) {

        Debug.v();
    }

    @Override
    public void onClick(View view) {

        Debug.v();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        Debug.v();

        mView = inflater.inflate(R.layout.fragment_monograph, container, false);

        mCustomCoordinatorLayout = mView.findViewById(R.id.floating_action_menu_view);

        // Custom coordinator layout set-up.
        mCustomCoordinatorLayout.syncUi("create_bookmark", R.id.image_bookmark);
        mCustomCoordinatorLayout.syncUi("create_note", R.id.image_note);
        mCustomCoordinatorLayout.setupMenu(1, "menu_monograph", this);

        // Content web view
        mContentWebView = mView.findViewById(R.id.webview);

        // The navigation item's resource id is the monograph id.
        int monographId = mNavigationItemAsset.getResourceId();

        Debug.v("monographId: %d", monographId);

        // monograph asset
        mMonograph = AssetHelper.loadMonograph(mContext.getContentResolver(), monographId);

        Debug.v("monograph: %s", mMonograph);

        if (mMonograph != null) {

            // monograph web view content
            String templateString = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.monograph_template), null);

            Debug.v("template: %s", templateString);

            if (templateString != null && !TextUtils.isEmpty(templateString)) {

                // create a variable map and populate it w/ the template's standard variables
                long now = System.currentTimeMillis();
                // These standard keys are filled first. A data attribute with the same key
                // overwrites them, for example an attribute named description replaces the
                // monograph's description.
                Map<String, String> values = new HashMap<>();
                values.put("publisher_id", mMonograph.getPublisherId());
                values.put("description", mMonograph.getDescription());
                values.put("publisher_last_updated_at", getReadableTime(now, mMonograph.getPublisherLastUpdatedAt()));
                values.put("updated_at", getReadableTime(now, mMonograph.getUpdatedAt()));

                // check for any dynamic variables for which we may not be aware
                JsonElement jsonObject = mMonograph.getDataAttributes();
                if (jsonObject != null && jsonObject.isJsonObject()) {

                    Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.getAsJsonObject().entrySet();
                    for (Map.Entry<String, JsonElement> entry : entrySet) {

                        String key = entry.getKey();
                        // Only a JSON primitive has a text; JSON null, an object or an array
                        // shows as empty.
                        String value = entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : null;
                        values.put(key, value);
                    }
                }

                // construct the output using the loaded template and compiler
                Mustache.Compiler compiler = Mustache.compiler();
                // defaultValue("") makes any missing or null variable render as empty text instead
                // of failing the template.
                String output = compiler
                        .defaultValue("")
                        .compile(templateString)
                        .execute(values);

                mContentWebView.setContent(mMonograph, output);
                // Only a click on the element with id more is tracked, as the expanded-show-more
                // event.
                mContentWebView.setOnClickListener(view -> {
                    if (view.getId() == R.id.more) {
                        sendAnalytics(R.string.event_expanded_show_more);
                    }
                });

                // The viewed event fires once for each view creation that renders content.
                sendAnalytics(R.string.event_viewed_monograph);
            }

            // Set the syncable asset for this syncing component.
            mCustomCoordinatorLayout.setSyncableAsset(mMonograph);
        }

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Debug.v();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The search field is refilled with the drug name each time the fragment resumes.
        setSearchViewQuery(mNavigationItemAsset.getExtraString(), false, false);
    }

    @Override
    public String getToolbarTitle() {
        // The list or search result that opened the drug passes its name as the extra string.
        return mNavigationItemAsset.getExtraString();
    }

    @Override
    public void sendAnalytics(@StringRes int eventName) {

        Debug.v();

        // The extra int is the category id. A missing category leaves its name property null.
        int categoryId = mNavigationItemAsset.getExtraInt();
        CategoryAsset categoryAsset = AssetHelper.loadCategory(mContext.getContentResolver(), categoryId, false, false);

        HashMap<String, String> analyticsProperties = new HashMap<>();
        // Every call to this method in this class happens inside the non-null branch of
        // onCreateView, after mMonograph is loaded.
        analyticsProperties.put(getString(R.string.property_asset_id), String.valueOf(mMonograph.getId()));
        analyticsProperties.put(getString(R.string.property_asset_type), mMonograph.getType());
        analyticsProperties.put(getString(R.string.property_monograph_title), mMonograph.getGenericName());
        analyticsProperties.put(getString(R.string.property_category_id), String.valueOf(categoryId));
        analyticsProperties.put(getString(R.string.property_category_name), categoryAsset != null ? categoryAsset.getName() : null);
        Analytics.getInstance().trackEvent(eventName, analyticsProperties);
    }

    @Override
    public void updateView(int loaderId) {

        Debug.v();
    }
}
