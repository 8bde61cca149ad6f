package com.qualadex.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.App;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * About screen with Facebook, Twitter and rate buttons. A social button is shown only when its
 * link is non-empty, so onClick never parses a missing link.
 */
public class AboutFragment extends NavigationFragment {

    // Member variables.
    private String mFacebookLink;
    private String mTwitterLink;

    /**
     * Gets a new instance of this fragment.
     *
     * @param navigationItemAsset The NavigationItemAsset to pass to this Fragment.
     * @param index The pager index this Fragment takes up.
     * @return An instance of this Fragment class.
     */
    public static AboutFragment newInstance(NavigationItemAsset navigationItemAsset,
                                            int index) {
        Debug.v();
        AboutFragment fragment = new AboutFragment();
        NavigationFragment.setupBundle(fragment, navigationItemAsset, index);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        Debug.v();
        int id = v.getId();
        switch (id) {
            case R.id.facebook: {
                Analytics.getInstance().trackEvent(R.string.event_tapped_on_like_us_on_facebook);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // This is reachable only with a non-empty link, because the button is hidden
                // otherwise.
                intent.setData(Uri.parse(mFacebookLink));
                startActivity(intent);
                break;
            }
            case R.id.twitter: {
                Analytics.getInstance().trackEvent(R.string.event_tapped_on_follow_us_on_twitter);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mTwitterLink));
                startActivity(intent);
                break;
            }
            case R.id.rate: {
                Analytics.getInstance().trackEvent(R.string.event_tapped_on_rate_this_app);
                startActivity(Utils.getRateIntent(mContext));
                break;
            }
        }
    }

    /**
     * Inflate the main layout for this fragment.
     *
     * @param inflater Re-usable layout inflater utility.
     * @param container The loaded parent ViewGroup.
     * @param savedInstanceState The savedInstanceState bundle.
     * @return The inflated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();
        // The parent's view must contain facebook, twitter and rate buttons. Otherwise
        // findViewById returns null and the listener setup throws.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Setup listeners.
        view.findViewById(R.id.facebook).setOnClickListener(this);
        view.findViewById(R.id.twitter).setOnClickListener(this);
        view.findViewById(R.id.rate).setOnClickListener(this);

        // Handle the Facebook UI elements.
        mFacebookLink = App.getInstance(mContext).getFacebookLink();
        // isEmpty treats null and "" alike. Hiding with GONE also frees the button's space in the
        // layout.
        if (TextUtils.isEmpty(mFacebookLink)) {
            Button button = view.findViewById(R.id.facebook);
            button.setVisibility(View.GONE);
        }

        // Handle the Twitter UI elements.
        mTwitterLink = App.getInstance(mContext).getTwitterLink();
        if (TextUtils.isEmpty(mTwitterLink)) {
            Button button = view.findViewById(R.id.twitter);
            button.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_about;
    }
}
