package com.qualadex.android.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SplashLoaderResults;
import com.qualadex.android.Utils;
import com.qualadex.android.loader.SplashActivityLoader;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The launcher: shows the splash while SplashActivityLoader prepares the app, then opens
 * HomeActivity with the loader's results and the item to open: the deep link's (an intent uri
 * with a "destination" parameter) or "internal_landing".
 */
public class SplashActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<SplashLoaderResults> {

    private static final int SPLASH_LOADER = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        setContentView(R.layout.activity_splash);
        // The intent's extras are the loader's arguments (e.g. "user_action", the result code).
        LoaderManager.getInstance(this).initLoader(SPLASH_LOADER, getIntent().getExtras(), this);
    }

    @NonNull
    @Override
    public Loader<SplashLoaderResults> onCreateLoader(int id, @Nullable Bundle args) {
        Debug.v("id: %d", id);
        return new SplashActivityLoader(this, args);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<SplashLoaderResults> loader, SplashLoaderResults data) {
        Debug.v("results: %s", data);
        NavigationItemAsset navigationItemAsset = Utils.getNavigationItemAssetFromUri(getIntent().getData());
        if (navigationItemAsset == null) {
            navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setNavigationDestination("internal_landing");
        }
        Bundle extras = new Bundle();
        extras.putParcelable("key_navigation_item_asset", navigationItemAsset);
        extras.putParcelable(HomeActivity.ARGS_LOADER_RESULTS, data);
        startActivity(new Intent(this, HomeActivity.class).putExtra("key_intent_extra", extras));
        finish();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<SplashLoaderResults> loader) {
        Debug.v();
    }
}
