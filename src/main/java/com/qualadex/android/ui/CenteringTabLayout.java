package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

/**
 * A scrollable TabLayout whose tabs sit centred while they are narrower than the layout.
 */
public class CenteringTabLayout extends TabLayout {

    public CenteringTabLayout(Context context) {
        super(context);
        setTabMode(MODE_SCROLLABLE);
    }

    public CenteringTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTabMode(MODE_SCROLLABLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The tab strip is measured to its content; the free width is split on both sides.
        View tabStrip = getChildAt(0);
        if (tabStrip != null) {
            int side = Math.max(0, (getMeasuredWidth() - tabStrip.getMeasuredWidth()) / 2);
            if (side != getPaddingLeft() || side != getPaddingRight()) {
                setPadding(side, getPaddingTop(), side, getPaddingBottom());
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
