/*
 * Builds a banner from the builder's fields at the top of the activity's content view. The banner
 * is removed after DURATION_MILLIS or on a tap, whichever comes first. show() adds views, so it
 * must run on the activity's UI thread. The optional image is fetched on a separate thread and set
 * back through the image view's post. The show listener fires once the banner is attached, and the
 * click listener fires after the banner is removed.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * A banner shown over the top of an activity for a few seconds: title, text (the message's HTML
 * as plain text) and an optional image. A tap dismisses it and calls the click listener.
 */
public class InAppNotification {

    private static final long DURATION_MILLIS = 5000;

    private final Builder mBuilder;
    /**
     * Created by show(); dismiss() relies on show() having run first.
     */
    private LinearLayout mView;

    private InAppNotification(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        Activity activity = mBuilder.mActivity;
        mView = new LinearLayout(activity);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setBackgroundColor(Color.WHITE);
        mView.setPadding(24, 24, 24, 24);
        final ImageView image = new ImageView(activity);
        mView.addView(image, new LinearLayout.LayoutParams(96, 96));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(mBuilder.mTitle);
        texts.addView(title);
        TextView text = new TextView(activity);
        // Html.fromHtml drops the markup and trim removes outer spaces, so "<b>Sale</b> today "
        // shows as "Sale today". At most two lines are displayed.
        text.setText(mBuilder.mText != null ? Html.fromHtml(mBuilder.mText).toString().trim() : null);
        text.setMaxLines(2);
        texts.addView(text);
        mView.addView(texts);
        // A tap removes the banner before calling the listener, so the listener sees it already
        // gone.
        mView.setOnClickListener(v -> {
            dismiss();
            if (mBuilder.mOnClickListener != null) {
                mBuilder.mOnClickListener.onClick(v);
            }
        });
        // android.R.id.content is a FrameLayout, so the Gravity.TOP layout params pin the banner
        // to its top, over the existing content.
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (mBuilder.mImageUrl != null) {
            new Thread(() -> {
                try (InputStream in = new URL(mBuilder.mImageUrl).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // Views may only be changed on their own thread, so the bitmap is handed back
                    // through post. A failed decode gives a null bitmap and an empty image.
                    image.post(() -> image.setImageBitmap(bitmap));
                } catch (Exception e) {
                    Carnival.getLogger().e("Carnival", "In-app image not loaded: " + e.getMessage());
                }
            }).start();
        }
        if (mBuilder.mOnShowListener != null) {
            mBuilder.mOnShowListener.onShow(this);
        }
        // Still runs if a tap already dismissed the banner; dismiss() then finds no parent and
        // does nothing.
        mView.postDelayed(this::dismiss, DURATION_MILLIS);
    }

    /**
     * Removes the banner only while it still has a parent, so both the tap and the timer can call
     * this.
     */
    private void dismiss() {
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }

    public interface OnShowListener {
        void onShow(InAppNotification inAppNotification);
    }

    public static class Builder {
        private final Activity mActivity;
        private String mTitle;
        private String mText;
        private String mImageUrl;
        private OnShowListener mOnShowListener;
        private View.OnClickListener mOnClickListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setText(String text) {
            mText = text;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public Builder setOnShowListener(OnShowListener onShowListener) {
            mOnShowListener = onShowListener;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return this;
        }

        public InAppNotification build() {
            return new InAppNotification(this);
        }
    }
}
