package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Stand-in for ExoPlayer 2.x's player view. It draws no video and no control buttons; it holds the
 * player and, like the real view, shows or hides its (invisible) controls on each tap, telling the
 * visibility listener.
 */
public class PlayerView extends FrameLayout {

    private Player mPlayer;
    private PlayerControlView.VisibilityListener mVisibilityListener;
    private boolean mControllerVisible;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setClickable(true);
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        mVisibilityListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPlayer != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            return true;
        }
        return mPlayer != null;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        mControllerVisible = !mControllerVisible;
        if (mVisibilityListener != null) {
            mVisibilityListener.onVisibilityChange(mControllerVisible ? View.VISIBLE : View.GONE);
        }
        return true;
    }
}
