/*
 * Checks two UserHelper features that rest on stored state: the saved user becoming active again
 * after an app reset, and the capped, newest-first list of recent searches.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.qualadex.android.model.SavedSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserHelperTest {

    @Test
    public void theStoredUserBecomesActiveAgainAfterAReset() {
        Context context = RuntimeEnvironment.getApplication();

        // After the restore, getActiveUser's result loads the seed user whose email is checked.
        UserUtils.restoreUserForAppReset(context);

        assertEquals("sam@example.com", AssetHelper.loadUser(context, UserHelper.getActiveUser(context)).getEmail());
    }

    @Test
    public void recentSearchesKeepTheLastTenNewestFirstWithoutRepeats() {
        Context context = RuntimeEnvironment.getApplication();
        // Twelve searches are added, then id 5 twice, with different titles and types. Counting it
        // through: dropping the older Monograph 5 and capping at ten leaves Cardiology, Monograph
        // 5, Monograph 12 down to 6, and Monograph 4. That matches Monograph 4 being the first
        // entry when the flag is false.
        for (int id = 1; id <= 12; id++) {
            UserHelper.addRecentSearch(context, new SavedSearch(id, "Monograph " + id, "monograph"));
        }
        UserHelper.addRecentSearch(context, new SavedSearch(5, "Monograph 5", "monograph"));
        UserHelper.addRecentSearch(context, new SavedSearch(5, "Cardiology", "monograph_category"));

        assertEquals(10, UserHelper.getRecentSearches(context, true).size());
        assertEquals("Cardiology", UserHelper.getRecentSearches(context, true).get(0).getTitle());
        assertEquals("Monograph 5", UserHelper.getRecentSearches(context, true).get(1).getTitle());
        assertEquals("Monograph 4", UserHelper.getRecentSearches(context, false).get(0).getTitle());
    }
}
