/*
 * Wraps AsyncQueryHandler so that one of four completion callbacks, chosen by the constructor
 * used, receives the result of an asynchronous content resolver operation. Each listener is held
 * through a WeakReference, so a handler that outlives its listener simply drops the result. Only
 * the listener for the constructor's operation kind is set; completions of other kinds are
 * ignored.
 */
package com.qualadex.android;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class QueryHandler extends AsyncQueryHandler {

    /**
     * At most one of these four references is non-null for a given instance.
     */
    private WeakReference<OnQueryCompleteCallback> mQueryListener;
    private WeakReference<OnInsertCompleteCallback> mInsertListener;
    private WeakReference<OnUpdateCompleteCallback> mUpdateListener;
    private WeakReference<OnDeleteCompleteCallback> mDeleteListener;

    public interface OnQueryCompleteCallback {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    public interface OnInsertCompleteCallback {
        void onInsertComplete(int token, Object cookie, Uri uri);
    }

    public interface OnUpdateCompleteCallback {
        void onUpdateComplete(int token, Object cookie, int result);
    }

    public interface OnDeleteCompleteCallback {
        void onDeleteComplete(int token, Object cookie, int result);
    }

    /**
     * The caller must keep a strong reference to the listener, or it may be collected before the
     * operation finishes and the result is lost.
     */
    public QueryHandler(ContentResolver cr, OnQueryCompleteCallback listener) {
        super(cr);
        mQueryListener = new WeakReference<>(listener);
    }

    public QueryHandler(ContentResolver cr, OnInsertCompleteCallback listener) {
        super(cr);
        mInsertListener = new WeakReference<>(listener);
    }

    public QueryHandler(ContentResolver cr, OnUpdateCompleteCallback listener) {
        super(cr);
        mUpdateListener = new WeakReference<>(listener);
    }

    public QueryHandler(ContentResolver cr, OnDeleteCompleteCallback listener) {
        super(cr);
        mDeleteListener = new WeakReference<>(listener);
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        if (mDeleteListener != null && mDeleteListener.get() != null) {
            mDeleteListener.get().onDeleteComplete(token, cookie, result);
        }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        if (mInsertListener != null && mInsertListener.get() != null) {
            mInsertListener.get().onInsertComplete(token, cookie, uri);
        }
    }

    /**
     * The cursor is closed as soon as the listener returns, so listeners must read everything they
     * need synchronously and must not keep the cursor or hand it to an adapter.
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (mQueryListener != null && mQueryListener.get() != null) {
            mQueryListener.get().onQueryComplete(token, cookie, cursor);
        }

        // Automatically close the cursor to prevent leaking resources.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        if (mUpdateListener != null && mUpdateListener.get() != null) {
            mUpdateListener.get().onUpdateComplete(token, cookie, result);
        }
    }
}
