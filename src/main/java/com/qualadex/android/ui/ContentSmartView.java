package com.qualadex.android.ui;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.qualadex.android.Debug;
import com.qualadex.android.model.Asset;

/**
 * Shows a piece of content HTML (a mnemonic, a sub-topic, a strategy) as styled text with
 * working links. Being a TextView it measures to its content, which the expanding sub-topics rely on.
 */
public class ContentSmartView extends AppCompatTextView {

    public ContentSmartView(Context context) {
        super(context);
    }

    public ContentSmartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param asset the asset the content belongs to, or null for loose content.
     */
    public void setContent(@Nullable Asset asset, @Nullable String content) {
        Debug.v("asset: %s", asset);
        setText(content == null ? "" : trim(Html.fromHtml(content)));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    // Html.fromHtml ends paragraphs with blank lines; they would pad the view's bottom.
    private static CharSequence trim(CharSequence text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }
}
