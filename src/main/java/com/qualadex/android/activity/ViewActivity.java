/*
 * Shows the screen of the navigation item held by the base activity and adds voice input to an
 * optional search box. onCreate titles the toolbar with the item's name and, on a fresh start
 * only, commits the fragment that FragmentFactory builds for it. A tap on the voice button starts
 * the speech recognizer for a result, and onActivityResult turns its first candidate into the
 * search query. setSearchVoiceIconVisibility decides the button's visibility from the current
 * query and whether any installed activity can recognize speech.
 */
package com.qualadex.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;

import java.util.ArrayList;

/**
 * Hosts the screen of one destination (FragmentFactory.newFragment) in R.id.container. A layout
 * with a search box (id search) and a voice button (id search_voice) gets voice search: the
 * spoken text becomes the query.
 */
public class ViewActivity extends BaseActivity {

    /**
     * Lets onActivityResult tell the recognizer's result from any other.
     */
    private static final int REQUEST_VOICE_RECOGNIZER = 200;

    protected FragmentManager mFragmentManager;
    protected String mSearchQuery;
    private View mSearchVoiceButton;

    @Override
    public int getContentView() {
        return R.layout.activity_view;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        mFragmentManager = getSupportFragmentManager();
        // Either view is null when the layout has no such id; the later uses in this class check
        // for that.
        mSearchView = findViewById(R.id.search);
        mSearchVoiceButton = findViewById(R.id.search_voice);
        if (mSearchVoiceButton != null) {
            mSearchVoiceButton.setOnClickListener(v -> startVoiceRecognizer());
        }
        // A null query counts as empty, so the button starts visible whenever speech recognition
        // is available.
        setSearchVoiceIconVisibility(null);
        // Without a navigation item, no title is set and no fragment is added.
        if (mNavigationItemAsset != null) {
            setToolbarTitle(mNavigationItemAsset.getName());
            // A recreated activity gets its fragment back from the fragment manager.
            if (savedInstanceState == null) {
                Fragment fragment = FragmentFactory.newFragment(this, mNavigationItemAsset);
                // A null from FragmentFactory leaves the container empty.
                if (fragment != null) {
                    FragmentFactory.commitFragment(mFragmentManager, fragment);
                }
            }
        }
    }

    /**
     * The voice button shows while the query is empty and the device can recognize speech.
     */
    protected void setSearchVoiceIconVisibility(@Nullable String query) {
        if (mSearchVoiceButton != null) {
            // Asked on every call, so a recognizer installed or removed since the last call is
            // noticed. Example: the query "heart" hides the button; a null or "" query shows it
            // only if this list is not empty.
            boolean canRecognize = !getPackageManager().queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
            mSearchVoiceButton.setVisibility(TextUtils.isEmpty(query) && canRecognize ? View.VISIBLE : View.GONE);
        }
    }

    protected void startVoiceRecognizer() {
        Debug.v();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, mSearchView != null ? mSearchView.getQueryHint() : null);
        try {
            startActivityForResult(intent, REQUEST_VOICE_RECOGNIZER);
        } catch (ActivityNotFoundException e) {
            Debug.e(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.v("requestCode: %d, resultCode: %d", requestCode, resultCode);
        if (requestCode == REQUEST_VOICE_RECOGNIZER && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first candidate is used; a missing or empty list leaves the query
            // unchanged.
            if (results != null && !results.isEmpty()) {
                setSearchViewQuery(results.get(0), true, true);
            }
        }
    }
}
