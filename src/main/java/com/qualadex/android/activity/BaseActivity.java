package com.qualadex.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Base of every screen. It sets the layout from getContentView, takes the opened navigation item
 * and its assets from the intent's "key_intent_extra" bundle ("key_navigation_item_asset",
 * "key_assets"), and sets up the layout's toolbar (id toolbar, in app_bar_layout) as action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context mContext;
    protected NavigationItemAsset mNavigationItemAsset;
    protected ArrayList<Asset> mAssets = new ArrayList<>();
    protected AppBarLayout mAppBarLayout;
    protected Toolbar mToolbar;
    /** The screen's search box, if it has one; the hosted fragments set its hint and query. */
    protected SearchView mSearchView;

    public abstract int getContentView();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        mContext = this;
        setContentView(getContentView());
        Bundle extras = getIntent().getBundleExtra("key_intent_extra");
        if (extras != null) {
            mNavigationItemAsset = extras.getParcelable("key_navigation_item_asset");
            ArrayList assets = extras.getParcelableArrayList("key_assets");
            if (assets != null) {
                mAssets = assets;
            }
        }
        Debug.v("navigationItem: %s, assets: %d", mNavigationItemAsset, mAssets.size());
        setupToolbar();
    }

    protected void setupToolbar() {
        Debug.v();
        mAppBarLayout = findViewById(R.id.app_bar_layout);
        mToolbar = findViewById(R.id.toolbar);
        // Full-screen layouts (e.g. the player) have no toolbar.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            showHomeAsUp(true);
        }
    }

    protected void showHomeAsUp(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    public void setToolbarTitle(String title) {
        Debug.v(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            // Set again after the current pass: a title set while the screen is measured (a pager
            // resuming its first page, after the toolbar) would keep the old title's width.
            mToolbar.post(() -> actionBar.setTitle(title));
        }
    }

    public void hideToolbar(boolean hide) {
        Debug.v(hide);
        View bar = mAppBarLayout != null ? mAppBarLayout : mToolbar;
        if (bar != null) {
            bar.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * @return the layout's coordinator_layout, for snackbars; null if it has none.
     */
    @Nullable
    public CoordinatorLayout getCoordinatorLayout() {
        return findViewById(R.id.coordinator_layout);
    }

    public void showMessage(String message) {
        Debug.v(message);
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * @return false if this screen has no search box.
     */
    public boolean setSearchViewHint(String hint) {
        if (mSearchView == null) {
            return false;
        }
        mSearchView.setQueryHint(hint);
        return true;
    }

    public void setSearchViewQuery(@Nullable String query, boolean submit, boolean clearFocus) {
        Debug.v("query: %s, submit: %b, clearFocus: %b", query, submit, clearFocus);
        if (mSearchView != null) {
            mSearchView.setQuery(query, submit);
            if (clearFocus) {
                mSearchView.clearFocus();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up runs after the fragments had their chance in onOptionsItemSelected.
        onBackPressed();
        return true;
    }
}
