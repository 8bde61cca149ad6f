/*
 * Maps view ids to bookmark actions and drives each click through the bookmarks table of one
 * syncable asset: loadNote reads the current row, saveBookmark rewrites it, and updateUi refreshes
 * the enabled and selected state of every registered view from that row. setSyncableAsset and
 * syncUi can come in either order, since each ends with updateUi; views registered before an asset
 * is set stay disabled. setupMenu only stores the listener that is told after each save.
 */
package com.qualadex.android.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A coordinator layout whose action views (bookmark, note) keep the user's bookmark of one
 * syncable asset in the bookmarks table: "create_bookmark" adds or removes the bookmark,
 * "create_note" edits its note. An action view is shown selected while its state is set.
 */
public class CustomCoordinatorLayout extends CoordinatorLayout implements View.OnClickListener {

    private static final String ACTION_BOOKMARK = "create_bookmark";
    private static final String ACTION_NOTE = "create_note";
    private static final Uri BOOKMARKS_URI = DatabaseContract.buildTableUri("bookmarks");

    /**
     * Told when the menu's buttons are used.
     */
    public interface ViewActions {

        void onButtonPrimaryClick();

        void onButtonSecondaryClick(@NonNull AssetAssociable assetAssociable);
    }

    /**
     * Keyed by view id; a second syncUi call for the same id replaces the action, and any action
     * other than the bookmark one is drawn with the note rule in updateUi.
     */
    private final SparseArray<String> mActions = new SparseArray<>();
    private Syncable mSyncableAsset;
    private ViewActions mViewActions;

    public CustomCoordinatorLayout(Context context) {
        super(context);
    }

    public CustomCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view with this id runs the action for the syncable asset and shows its state.
     */
    public void syncUi(@NonNull String action, int viewId) {
        Debug.v("action: %s", action);
        mActions.put(viewId, action);
        // findViewById searches only this layout's views, so an id outside it is still recorded
        // but gets no click listener, and updateUi skips it.
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(this);
        }
        updateUi();
    }

    public void setupMenu(int menuType, @NonNull String menuName, @Nullable ViewActions viewActions) {
        Debug.v("menuType: %d, menuName: %s", menuType, menuName);
        mViewActions = viewActions;
    }

    public void setSyncableAsset(@Nullable Syncable syncableAsset) {
        Debug.v("syncableAsset: %s", syncableAsset);
        mSyncableAsset = syncableAsset;
        updateUi();
    }

    /**
     * The asset's bookmark note, "" for a bookmark without a note, or null when there is no bookmark.
     */
    @Nullable
    private String loadNote() {
        String note = null;
        // The query filters by asset type and id only; when several rows match, the first one
        // returned supplies the note.
        Cursor cursor = getContext().getContentResolver().query(BOOKMARKS_URI, new String[]{"note"},
                "bookmarkable_type = ? AND bookmarkable_id = ?", selectionArgs(), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A null note column becomes "" so that null keeps meaning no bookmark row; a
                // bookmark made by the bookmark action stores a null note and loads as "".
                note = cursor.isNull(0) ? "" : cursor.getString(0);
            }
            cursor.close();
        }
        return note;
    }

    /**
     * Callers reach this only after checking that mSyncableAsset is not null.
     */
    private String[] selectionArgs() {
        return new String[]{mSyncableAsset.getType(), String.valueOf(mSyncableAsset.getId())};
    }

    private void saveBookmark(boolean bookmarked, @Nullable String note) {
        Debug.v("bookmarked: %b", bookmarked);
        ContentResolver contentResolver = getContext().getContentResolver();
        // Deleting before inserting keeps one row per asset along this path; with bookmarked
        // false, the delete alone removes the bookmark and its note.
        contentResolver.delete(BOOKMARKS_URI, "bookmarkable_type = ? AND bookmarkable_id = ?", selectionArgs());
        if (bookmarked) {
            ContentValues values = new ContentValues();
            values.put("user_id", UserHelper.getActiveUser(getContext()));
            values.put("bookmarkable_type", mSyncableAsset.getType());
            values.put("bookmarkable_id", mSyncableAsset.getId());
            values.put("note", note);
            // updated_at is in seconds so that SyncUtils.uploadStates, which selects rows with
            // updated_at at or after the last download, uploads this change.
            values.put("updated_at", System.currentTimeMillis() / 1000);
            contentResolver.insert(BOOKMARKS_URI, values);
        }
        updateUi();
        // The listener is told only after the views have been redrawn from the new row.
        if (mViewActions != null) {
            mViewActions.onButtonPrimaryClick();
        }
    }

    private void updateUi() {
        String note = mSyncableAsset != null ? loadNote() : null;
        for (int i = 0; i < mActions.size(); i++) {
            View view = findViewById(mActions.keyAt(i));
            if (view != null) {
                view.setEnabled(mSyncableAsset != null);
                // Bookmark views are selected while any row exists, note views only while its note
                // is non-empty; for example, a note of "" selects the bookmark view but not the
                // note view.
                view.setSelected(ACTION_BOOKMARK.equals(mActions.valueAt(i)) ? note != null : note != null && !note.isEmpty());
            }
        }
    }

    @Override
    public void onClick(View view) {
        String action = mActions.get(view.getId());
        Debug.v("action: %s", action);
        // Clicks before an asset is set, or on views not registered through syncUi, do nothing.
        if (mSyncableAsset == null || action == null) {
            return;
        }
        final String note = loadNote();
        if (ACTION_BOOKMARK.equals(action)) {
            // Toggles the bookmark: with no row (null), one is created without a note; an existing
            // row is deleted together with its note.
            saveBookmark(note == null, null);
        } else if (ACTION_NOTE.equals(action)) {
            final EditText input = new EditText(getContext());
            // With no bookmark the field starts empty, since the text is set from a null note.
            input.setText(note);
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.note)
                    .setView(input)
                    .setPositiveButton(R.string.save, (dialog, which) -> {
                        // Saving a note keeps (or makes) the bookmark it belongs to.
                        String text = input.getText().toString().trim();
                        // Text that is empty after trimming stores a null note, which loads back
                        // as "", leaving the bookmark view selected and the note view unselected.
                        saveBookmark(true, text.isEmpty() ? null : text);
                    })
                    .setNegativeButton(R.string.close, null)
                    .show();
        }
    }
}
