/*
 * Adds only a verbose debug log on creation to ViewActivity and supplies activity_humankit as the
 * content view.
 */
package com.qualadex.android.activity;

import android.os.Bundle;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

public class HumankitActivity extends ViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
    }

    @Override
    public int getContentView() {
        return R.layout.activity_humankit;
    }
}
