package com.qualadex.android.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The pages of the home screen's tabs: each tab's destination shows its screen (FragmentFactory),
 * "home" the home screen and "home_reference" the reference home. getItem gives the page on
 * screen when there is one, so HomeActivity's back handling asks the fragment the user sees.
 */
public class HomeAdapter extends BasePagerAdapter<NavigationItemAsset> {

    private final SparseArray<Fragment> mPages = new SparseArray<>();

    /**
     * The opened item is not a page: HomeActivity forwards it (deep links) itself.
     */
    public HomeAdapter(Context context, FragmentManager fragmentManager, NavigationItemAsset navigationItemAsset) {
        super(context, fragmentManager);
        Debug.v("navigationItem: %s", navigationItemAsset);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Fragment page = mPages.get(position);
        if (page != null) {
            return page;
        }
        NavigationItemAsset navigationItemAsset = mAssets.get(position);
        Debug.v("position: %d, destination: %s", position, navigationItemAsset.getNavigationDestination());
        // A tab not shown inside the pager (upgrade, search) opens its own screen when tapped and
        // never shows its page, which stays empty.
        Fragment fragment = NavigationDestination.isNavigationItemSupportedInsideTab(navigationItemAsset.getNavigationDestination())
                ? FragmentFactory.newFragment(mContext, navigationItemAsset) : null;
        return fragment != null ? fragment : new Fragment();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        mPages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        mPages.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mAssets.get(position).getName();
    }
}
