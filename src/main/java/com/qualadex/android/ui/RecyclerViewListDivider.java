/*
 * Decorates the rows of a RecyclerView, and hasDivider decides which rows get a line.
 * getItemOffsets reserves mHeight pixels below those rows and onDraw paints a line into that gap.
 * Both use the same test, which keeps lines and gaps aligned. Subclasses pick rows to skip by
 * overriding isIgnoreViewId.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;

/**
 * A one-pixel line under every row of a vertical list, except the last row and rows whose view
 * id isIgnoreViewId names.
 */
public class RecyclerViewListDivider extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mHeight;

    public RecyclerViewListDivider(@NonNull Context context) {
        mPaint.setColor(ContextCompat.getColor(context, R.color.black_10_transparent));
        // One density pixel rounded, never under 1: density 0.75 rounds to 1, and 2.625 rounds to
        // 3.
        mHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    /**
     * Rows whose root view has this id get no divider.
     */
    protected boolean isIgnoreViewId(int viewId) {
        return false;
    }

    private boolean hasDivider(@NonNull View view, @NonNull RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // NO_POSITION covers rows with no adapter position; the last index, getItemCount() - 1,
        // fails the < test and gets no line.
        return position != RecyclerView.NO_POSITION && adapter != null && position < adapter.getItemCount() - 1
                && !isIgnoreViewId(view.getId());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent) ? mHeight : 0);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                // Adding translationY keeps the line under a row that an item animation is moving.
                float top = child.getBottom() + child.getTranslationY();
                canvas.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mHeight, mPaint);
            }
        }
    }
}
