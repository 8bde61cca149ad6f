package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueryHandlerTest {

    public static class RowsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
            cursor.addRow(new Object[]{"first"});
            cursor.addRow(new Object[]{"second"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return uri; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void queryCompletesOnItsListenerAndClosesTheCursor() {
        Robolectric.setupContentProvider(RowsProvider.class, "rows");
        List<String> names = new ArrayList<>();
        Cursor[] seen = new Cursor[1];
        QueryHandler.OnQueryCompleteCallback listener = (token, cookie, cursor) -> {
            seen[0] = cursor;
            while (cursor.moveToNext()) {
                names.add(token + ":" + cookie + ":" + cursor.getString(0));
            }
        };
        QueryHandler handler = new QueryHandler(RuntimeEnvironment.getApplication().getContentResolver(), listener);
        handler.startQuery(7, "c", Uri.parse("content://rows/items"), null, null, null, null);
        for (int i = 0; i < 50 && seen[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertEquals(List.of("7:c:first", "7:c:second"), names);
        assertTrue(seen[0].isClosed());
    }
}
