package com.qualadex.android.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.qualadex.android.Debug;

import java.util.ArrayList;

/**
 * Base of the pager adapters in a BasePagerActivity: one page per asset, built by getItem.
 */
public abstract class BasePagerAdapter<T> extends FragmentStatePagerAdapter {

    protected Context mContext;
    protected ArrayList<T> mAssets = new ArrayList<>();

    public BasePagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        mContext = context;
    }

    @Override
    public int getCount() {
        return mAssets.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages are rebuilt from the current assets after setAssets.
        return POSITION_NONE;
    }

    public ArrayList<T> getAssets() {
        return mAssets;
    }

    public void setAssets(ArrayList<T> assets) {
        Debug.v("assets: %d", assets.size());
        mAssets = assets;
        notifyDataSetChanged();
    }
}
