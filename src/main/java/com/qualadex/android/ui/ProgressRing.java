/*
 * Draws a track circle with an accent arc over it, and animates the arc between percentages.
 * setInitialValue and setProgress both cancel any running animation and clamp to 0–100. Both write
 * mProgress, which onDraw turns into a sweep angle.
 */
package com.qualadex.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * A ring whose arc shows a percentage, starting at the top and running clockwise. Values above
 * 100 draw a full ring.
 */
public class ProgressRing extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress;
    private ValueAnimator mAnimator;

    public ProgressRing(Context context) {
        this(context, null);
    }

    public ProgressRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels, e.g. 8 px at density 2; both paints share it, so
        // onDraw's half-stroke inset fits the arc too.
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(strokeWidth);
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.black_10_transparent));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * The percentage shown at once, from which the next setProgress animates.
     */
    public void setInitialValue(float percent) {
        if (mAnimator != null) {
            // Cancelling first stops a running animation's listener from overwriting the value set
            // here.
            mAnimator.cancel();
        }
        mProgress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void setProgress(float percent) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // The start value is mProgress as it stands after the cancel, so a call made mid-animation
        // carries on from the drawn position without a jump.
        mAnimator = ValueAnimator.ofFloat(mProgress, Math.max(0, Math.min(100, percent)));
        mAnimator.setDuration(getResources().getInteger(R.integer.animation_duration));
        mAnimator.addUpdateListener(animator -> {
            mProgress = (float) animator.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centered on the oval's edge, so shrinking the bounds by half the stroke
        // keeps the whole ring inside the padding.
        float inset = mTrackPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(mBounds, mTrackPaint);
        // A start of -90 degrees is twelve o'clock; the sweep scales 0–100 to 0–360, e.g. 25 gives
        // 90 degrees, a quarter ring ending at three o'clock.
        canvas.drawArc(mBounds, -90, 360 * mProgress / 100, false, mProgressPaint);
    }
}
