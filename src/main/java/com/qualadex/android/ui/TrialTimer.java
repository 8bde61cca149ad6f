/*
 * Shows a trial's remaining time as a day count plus an hours-minutes-seconds string, refreshed by
 * a CountDownTimer. startCountDownTimer replaces any running timer, and stopCountDownTimer, also
 * run on detach, cancels it.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

/**
 * Counts down, once a second, the time left of a running trial.
 */
public class TrialTimer extends AppCompatTextView {

    private CountDownTimer mCountDownTimer;

    public TrialTimer(Context context) {
        super(context);
    }

    public TrialTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showTimeLeft(long millisLeft) {
        // Whole days fill the first placeholder and the rest of the day the second; e.g.
        // 90,061,000 ms gives 1 day and 3661 s, formatted as 1:01:01.
        long days = millisLeft / DateUtils.DAY_IN_MILLIS;
        setText(getContext().getString(R.string.trial_time_left_x_x, days,
                DateUtils.formatElapsedTime((millisLeft % DateUtils.DAY_IN_MILLIS) / 1000)));
    }

    /**
     * @param expiresAt epoch ms at which the trial ends.
     */
    public void startCountDownTimer(long expiresAt) {
        Debug.v("expiresAt: %d", expiresAt);
        // Stopping first leaves only one timer writing to this view.
        stopCountDownTimer();
        // An expiry already passed clamps to 0, so the text never shows negative time.
        long millisLeft = Math.max(0, expiresAt - System.currentTimeMillis());
        showTimeLeft(millisLeft);
        mCountDownTimer = new CountDownTimer(millisLeft, DateUtils.SECOND_IN_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                showTimeLeft(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // The last tick can come up to a second before the end, so the finish sets zero
                // explicitly.
                showTimeLeft(0);
            }
        }.start();
    }

    public void stopCountDownTimer() {
        Debug.v();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopCountDownTimer();
        super.onDetachedFromWindow();
    }
}
