package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Base of the account screens shown in UserAccountActivity: inflates getLayout, lets the subclass
 * set it up, and moves on to the next account screen through FragmentFactory.
 */
public abstract class BaseUserAccountFragment extends BaseFragment {

    @LayoutRes
    abstract int getLayout();

    abstract void setupView();

    /** Turns the screen's buttons off while a sign-in runs, and on again after. */
    public abstract void enableAllButtons(boolean enabled);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();
        mView = inflater.inflate(getLayout(), container, false);
        setupView();
        return mView;
    }

    void setFragment(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItem: %s", navigationItemAsset);
        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
    }

    @Override
    public void updateView(int type) {
        Debug.v();
    }
}
