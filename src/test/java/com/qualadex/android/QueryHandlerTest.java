/*
 * Checks QueryHandler's query round trip. The token and cookie given to startQuery come back to
 * the OnQueryCompleteCallback together with the cursor, rows arrive in the requested "id" order,
 * and the cursor is closed by the time the test checks it.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.qualadex.android.provider.DatabaseContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueryHandlerTest {

    @Test
    public void queryCompletesOnItsListenerAndClosesTheCursor() {
        List<String> names = new ArrayList<>();
        // A one-element array lets the lambda record the cursor it was handed.
        Cursor[] seen = new Cursor[1];
        QueryHandler.OnQueryCompleteCallback listener = (token, cookie, cursor) -> {
            seen[0] = cursor;
            while (cursor.moveToNext()) {
                names.add(token + ":" + cookie + ":" + cursor.getString(0));
            }
        };
        QueryHandler handler = new QueryHandler(RuntimeEnvironment.getApplication().getContentResolver(), listener);
        handler.startQuery(7, "c", DatabaseContract.buildTableUri("navigation_groups"), new String[]{"name"}, null, null, "id");
        // The callback may run later, so the loop idles the main looper and sleeps 20 ms, at most
        // 100 times (about 2 s), until a cursor has been seen.
        for (int i = 0; i < 100 && seen[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertEquals(List.of("7:c:tabbed_nav", "7:c:home", "7:c:study_more"), names);
        assertTrue(seen[0].isClosed());
    }
}
