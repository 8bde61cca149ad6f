package com.qualadex.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.Asset;

import java.util.HashMap;

/**
 * A WebView that shows the content HTML it is handed (a web page, a monograph, a certification, a
 * message) inside a page with the app's plain style. Links open outside the app, a tap on an
 * image opens the image, and a tap on an element with id "more" reaches the click listener as a
 * view with the id R.id.more.
 */
public class ContentWebView extends WebView {

    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "utf-8";
    private static final String STYLE = "<style>body{margin:16px;font-family:sans-serif;color:#212121;line-height:1.4}"
            + "img{max-width:100%;height:auto}a{color:#1565c0}</style>";
    // Reports taps on the "more" element and on images to the bridge below.
    private static final String SCRIPT = "<script>document.addEventListener('click',function(e){var t=e.target;"
            + "for(var n=t;n;n=n.parentElement){if(n.id==='more'){ContentBridge.onMoreClick();return;}}"
            + "if(t.tagName==='IMG'){ContentBridge.onImageClick(t.src);}});</script>";

    private boolean mStyleOverrideDisabled;
    private boolean mImageClickDisabled;
    private OnClickListener mOnClickListener;
    private View mMoreView;

    public ContentWebView(Context context) {
        super(context);
        setup();
    }

    public ContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setup() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new ContentBridge(), "ContentBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                openUrl(request.getUrl());
                return true;
            }
        });
        mMoreView = new View(getContext());
        mMoreView.setId(R.id.more);
    }

    private void openUrl(Uri uri) {
        Debug.v("uri: %s", uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        }
    }

    public void disableImageClick(boolean disable) {
        mImageClickDisabled = disable;
    }

    /**
     * Content that brings its own styles (messages) is shown without the app's style.
     */
    public void disableStyleOverride(boolean disable) {
        mStyleOverrideDisabled = disable;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        // The page's own taps are reported through the bridge; a plain WebView never clicks.
        mOnClickListener = listener;
    }

    /**
     * @param asset the asset the HTML belongs to, or null for loose HTML.
     */
    public void setContent(@Nullable Asset asset, @Nullable String html) {
        Debug.v("asset: %s", asset);
        setContent(null, null, html);
    }

    /**
     * @param title shown as the page's heading when not empty.
     * @param analyticsProperties what the content is, for tracking; nothing in the page is tracked yet.
     */
    public void setContent(@Nullable String title, @Nullable HashMap<String, String> analyticsProperties, @Nullable String html) {
        Debug.v("title: %s", title);
        StringBuilder page = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\">");
        if (!mStyleOverrideDisabled) {
            page.append(STYLE);
        }
        page.append("</head><body>");
        if (!TextUtils.isEmpty(title)) {
            page.append("<h1>").append(Html.escapeHtml(title)).append("</h1>");
        }
        page.append(html == null ? "" : html).append(SCRIPT).append("</body></html>");
        loadDataWithBaseURL(null, page.toString(), MIME_TYPE, ENCODING, null);
    }

    private class ContentBridge {

        @JavascriptInterface
        public void onMoreClick() {
            post(() -> {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(mMoreView);
                }
            });
        }

        @JavascriptInterface
        public void onImageClick(String src) {
            if (!mImageClickDisabled && !TextUtils.isEmpty(src)) {
                post(() -> openUrl(Uri.parse(src)));
            }
        }
    }
}
