/*
 * Shows cross-sell app entries as ViewPager pages, with a tab strip of app icons and a
 * call-to-action button. The adapter is created in onCreate so that onCreateView can attach it to
 * the pager. A CrossSellsLoader started in onActivityCreated fills the adapter. updateView then
 * gives every tab a custom icon layout and loads each icon with Picasso, using a local image path
 * when one exists. The selected tab's icon is drawn fully opaque and the others at half alpha. The
 * tab-selection listener and updateView keep this current. The button opens the current page's CTA
 * link in Custom Tabs.
 */
package com.qualadex.android.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.CrossSellAdapter;
import com.qualadex.android.loader.CrossSellsLoader;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.CenteringTabLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CrossSellFragment extends BaseFragment {

    private static final int LOADER_CROSS_SELLS = 125;

    private ViewPager mViewPager;
    private CrossSellAdapter mCrossSellAdapter;

    private CenteringTabLayout mTabLayout;

    private Button mCtaButton;

    /**
     * Returns null when the tab has no custom view yet, which updateView sets up, or when that
     * view lacks the icon id.
     */
    private ImageView getTabIcon(@NonNull TabLayout.Tab tab) {

        Debug.v();

        ImageView tabIcon = null;
        View tabCustomView = tab.getCustomView();
        if (tabCustomView != null) {
            tabIcon = tabCustomView.findViewById(R.id.cross_sell_icon);
        }

        return tabIcon;

    }

    public static CrossSellFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        CrossSellFragment fragment = new CrossSellFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(bundle);

        return fragment;

    }

    private void updateTab(@NonNull TabLayout.Tab tab, boolean selected) {

        Debug.v();

        ImageView tabIcon = getTabIcon(tab);
        if (tabIcon != null) {
            // Selected icons get alpha 1.0 and unselected ones 0.5.
            tabIcon.setAlpha(selected ? 1.0f : 0.5f);
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLoaderManager.initLoader(LOADER_CROSS_SELLS, null, this);
    }

    @Override
    public void onClick(View v) {
        Debug.v();
        switch (v.getId()) {
            case R.id.cta_button: {
                // The pager's current index picks the asset; setupWithViewPager keeps tab and page
                // indices aligned.
                Utils.openUrlInCustomTabs(mContext, mCrossSellAdapter.getCrossSellAssetAtPosition(mViewPager.getCurrentItem()).getCtaLink());
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A pager data change makes the TabLayout rebuild its tabs without custom views, so
        // updateView runs afterwards to restore icons and alpha.
        mCrossSellAdapter.notifyDataSetChanged();
        updateView(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created empty here, before onCreateView hands it to the ViewPager.
        mCrossSellAdapter = new CrossSellAdapter(mContext);

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Debug.v(id);
        switch (id) {
            case LOADER_CROSS_SELLS:
                return new CrossSellsLoader(mContext);
            default:
                return super.onCreateLoader(id, args);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(R.layout.fragment_cross_sells, container, false);

        mViewPager = mView.findViewById(R.id.view_pager);
        mViewPager.setAdapter(mCrossSellAdapter);

        mCtaButton = mView.findViewById(R.id.cta_button);
        mCtaButton.setOnClickListener(this);

        mTabLayout = mView.findViewById(R.id.tab_layout);
        // One tab is created per adapter page, so the tab count follows the adapter's data.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTab(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTab(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        // With an empty adapter there are no tabs yet and the loop inside does nothing; icons
        // appear after the loader delivers.
        updateView(0);

        return mView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Debug.v(loader.getId());
        switch (loader.getId()) {
            case LOADER_CROSS_SELLS: {
                mCrossSellAdapter.updateCrossSells((ArrayList) data);
                // Refreshes the tabs after the new data, giving any rebuilt tabs their icon layout
                // and image.
                updateView(0);
                break;
            }
            default:
                super.onLoadFinished(loader, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(getString(R.string.apps_for_you));
    }

    @Override
    public void updateView(int mode) {

        Debug.v();

        int tabCount = mTabLayout.getTabCount();
        Debug.v("tabs: %d", tabCount);
        // getCrossSellAssetAtPosition(i) relies on the tab count matching the adapter's page
        // count, as setupWithViewPager provides.
        for (int i = 0; i < tabCount; i++) {

            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab == null) {
                continue;
            }

            // Set the view layout if missing
            if (tab.getCustomView() == null) {
                // The custom layout is set only once per tab; getTabIcon finds nothing until it
                // exists.
                tab.setCustomView(R.layout.cross_sell_tab_icon);
            }

            ImageView tabIcon = getTabIcon(tab);
            if (tabIcon != null) {
                String appIconUrl = mCrossSellAdapter.getCrossSellAssetAtPosition(i).getAppIconUrl();
                // If a local copy exists its path replaces the URL, otherwise the remote URL is
                // loaded. A null or empty result skips loading, so the tab keeps whatever image it
                // had.
                String imagePath = Utils.getImagePathIfExists(mContext, appIconUrl, true);
                if (imagePath != null) {
                    // Local image path
                    appIconUrl = imagePath;
                }
                if (!TextUtils.isEmpty(appIconUrl)) {
                    // Load icon into tab
                    Picasso.get()
                            .load(appIconUrl)
                            .resizeDimen(R.dimen.dimen_60, R.dimen.dimen_60)
                            .into(tabIcon);
                }

                // Refresh state on this tab
                updateTab(tab, tab.isSelected());
            }

        }
    }
}
