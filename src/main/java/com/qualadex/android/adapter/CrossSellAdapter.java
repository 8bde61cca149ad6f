/*
 * Supplies ViewPager pages, one per cross-sell asset, each showing that asset's promotional image.
 * instantiateItem inflates a page, loads the image with Picasso and adds the page to the
 * container. It returns the page view itself as the key, which isViewFromObject compares by
 * identity and destroyItem removes. updateCrossSells replaces the list, and because
 * getItemPosition always answers POSITION_NONE, every existing page is rebuilt after each data
 * change.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.CrossSellAsset;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CrossSellAdapter extends PagerAdapter {

    private ArrayList<CrossSellAsset> mCrossSellAssets = new ArrayList<>();

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public CrossSellAdapter(@NonNull Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return mCrossSellAssets.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list.
     */
    public CrossSellAsset getCrossSellAssetAtPosition(int position) {
        Debug.v();
        return mCrossSellAssets.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE tells ViewPager that no old page keeps its place, so all pages are
        // destroyed and instantiated again.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Debug.v();
        final CrossSellAsset crossSellAsset = mCrossSellAssets.get(position);

        View crossSellView = mLayoutInflater.inflate(R.layout.cross_sell_view, container, false);
        ImageView promoImage = crossSellView.findViewById(R.id.promo_image);
        String appPromotionalImageUrl = crossSellAsset.getAppPromotionalImageUrl();
        // A local copy of the image, when one exists, replaces the remote URL.
        String localPath = Utils.getImagePathIfExists(mContext, appPromotionalImageUrl, true);
        if (localPath != null) {
            appPromotionalImageUrl = localPath;
        }
        // An empty or null path loads nothing and leaves the image view as inflated.
        if (!TextUtils.isEmpty(appPromotionalImageUrl)) {
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            // The target width is the screen width in pixels, and a height of 0 lets Picasso keep
            // the image's aspect ratio.
            Picasso.get().load(appPromotionalImageUrl).resize(displayMetrics.widthPixels, 0).into(promoImage);
        }

        container.addView(crossSellView);

        return crossSellView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public void updateCrossSells(@NonNull ArrayList<CrossSellAsset> crossSellAssets) {
        Debug.v();
        // The caller's list object is stored directly, so later changes to that list change what
        // this adapter reports.
        mCrossSellAssets = crossSellAssets;
        notifyDataSetChanged();
    }
}
