/*
 * Shows a welcome-back screen for the stored active user and lets them either continue as that
 * user or pick another account. setupView loads the user through AssetHelper and UserHelper, fills
 * in the labels, and styles the continue button for email or Facebook sign-in depending on whether
 * the user has a Facebook token. onClick repeats that same token test, so the button's action
 * always matches its label. Each navigation path builds a new item from the current one with extra
 * int 100 and passes it to setFragment.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.model.App;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

public class WelcomeBackFragment extends BaseUserAccountFragment {
    private Button mContinueButton;
    private Button mSwitchAccountButton;
    
    /**
     * Assigned in setupView and read by onClick without a null check, so click handling depends on
     * setupView having run first.
     */
    private UserAsset mLastActiveUser;
    
    /**
     * The navigation item goes into the fragment arguments, which Android restores when it
     * recreates the fragment.
     */
    public static WelcomeBackFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        WelcomeBackFragment welcomeBackFragment = new WelcomeBackFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        welcomeBackFragment.setArguments(args);
        return welcomeBackFragment;
    }

    @Override
    public void enableAllButtons(boolean enabled) {
        // Both buttons are assigned in setupView, so this works only once the view has been set
        // up.
        mContinueButton.setEnabled(enabled);
        mSwitchAccountButton.setEnabled(enabled);
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.continue_button:
                // Uses the same empty-token test as setupView, so an email-labelled button never
                // starts a Facebook login.
                if (TextUtils.isEmpty(mLastActiveUser.getFacebookAuthenticationToken())) {
                    NavigationItemAsset loginItem = new NavigationItemAsset(mNavigationItemAsset);
                    loginItem.setExtraInt(100);
                    // The new item carries the remembered user's email as its extra string.
                    loginItem.setExtraString(mLastActiveUser.getEmail());
                    setFragment(loginItem);
                } else {
                    ((UserAccountActivity) mContext).startFacebookLogin();
                }
                break;
            case R.id.switch_account:
                // Goto login fragment without an email!
                NavigationItemAsset loginItem = new NavigationItemAsset(mNavigationItemAsset);
                loginItem.setExtraInt(100);
                // Unlike the continue path, this also sets resource id 107 and clears the extra
                // string, so no email is carried over.
                loginItem.setResourceId(107);
                loginItem.setExtraString(null);
                setFragment(loginItem);
                break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Runs on every resume, so the toolbar title is set again after returning from another
        // screen.
        setToolbarTitle(AssetHelper.loadProductVar(mContext, getString(R.string.home_screen_app_name), App.getInstance(mContext).getProductName()));
    }

    @Override
    void setupView() {
        mLastActiveUser = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        
        // Setup some label texts!
        TextView title = mView.findViewById(R.id.title);
        TextView subtitle = mView.findViewById(R.id.subtitle);
        
        // For example, a user with an empty first name gets the plain welcome_back text, while a
        // first name fills the welcome_back_x format.
        title.setText(TextUtils.isEmpty(mLastActiveUser.getFirstName()) ? getString(R.string.welcome_back) :
                getString(R.string.welcome_back_x, mLastActiveUser.getFirstName()));
        subtitle.setText(AssetHelper.loadProductVar(mContext,
                getString(R.string.sign_in_screen_detail),
                getString(R.string.dont_worry_we_kept_track_of_progress)));
        
        mContinueButton = mView.findViewById(R.id.continue_button);
        mContinueButton.setOnClickListener(this);
        
        // If the user logged in via Facebook, continuing means logging back in via Facebook.
        if (TextUtils.isEmpty(mLastActiveUser.getFacebookAuthenticationToken())) {
            mContinueButton.setText(getString(R.string.continue_as_x, mLastActiveUser.getEmail()));
            mContinueButton.setBackgroundResource(R.drawable.btn_positive_color);
        } else {
            mContinueButton.setText(getString(R.string.continue_with_facebook));
            mContinueButton.setBackgroundResource(R.drawable.btn_facebook_color);
            mContinueButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_facebook, 0, 0, 0);
        }

        mSwitchAccountButton = mView.findViewById(R.id.switch_account);
        mSwitchAccountButton.setOnClickListener(this);

    }

    @Override
    int getLayout() {
        // setupView looks up its title, subtitle and button views by id in this layout.
        return R.layout.fragment_welcome_back;
    }
    
}
