/*
 * Draws one circle of a fixed three-density-pixel radius per adapter page, in fixed grey colours.
 * The attribute set only goes to View, unlike the library's indicator, which reads radius, fill,
 * stroke and orientation from XML styling attributes.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for ViewPagerIndicator's circle indicator, on the AndroidX ViewPager: a row of small
 * circles, one per page of the pager, the current page's filled. It follows page changes and
 * changes in the number of pages.
 */
public class CirclePageIndicator extends View {

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private final DataSetObserver mPagesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mPagePaint.setStyle(Paint.Style.STROKE);
        mPagePaint.setStrokeWidth(mRadius / 3);
        mPagePaint.setColor(0xFF888888);
        mCurrentPaint.setStyle(Paint.Style.FILL);
        mCurrentPaint.setColor(0xFF444444);
    }

    public void setViewPager(ViewPager viewPager) {
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("The ViewPager has no adapter");
        }
        mViewPager = viewPager;
        viewPager.getAdapter().registerDataSetObserver(mPagesObserver);
        // Only a page selection redraws here, so the filled circle jumps from page to page. Unless
        // set to snap, the library's indicator slides it along with the scroll offset.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Circles are one diameter apart.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + Math.max(0, count * 4 - 2) * mRadius + mPagePaint.getStrokeWidth());
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + mPagePaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float rowWidth = (count * 4 - 2) * mRadius;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            float centerX = left + i * 4 * mRadius;
            canvas.drawCircle(centerX, centerY, mRadius, i == current ? mCurrentPaint : mPagePaint);
        }
    }
}
