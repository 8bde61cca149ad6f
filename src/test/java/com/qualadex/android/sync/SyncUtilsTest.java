/*
 * Runs SyncUtils against a StandInServer, checking state download, user upload and content sync.
 * setUp starts the server, sets up the sync account, restores the user and loads the active user
 * once into mUser, which the tests pass to SyncUtils. tearDown stops the server. Results are read
 * back through AssetHelper from the provider, or straight from the server's HTTP API.
 */
package com.qualadex.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.activity.HomeStartTest;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncUtilsTest {

    private StandInServer mServer;
    private Context mContext;
    private UserAsset mUser;

    @Before
    public void setUp() throws Exception {
        mServer = HomeStartTest.startServer();
        mContext = RuntimeEnvironment.getApplication();
        SyncUtils.setupSyncAccount(mContext);
        UserUtils.restoreUserForAppReset(mContext);
        mUser = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void stateDownloadBringsTheUsersNewStatesAndRecordsWhen() {
        // A state of this user saved on another device, and one of another user.
        mServer.getProductApi().post("flashcard_states", "[{\"id\":9,\"flashcard_id\":4,\"flashcard_status_id\":3}]", "1");
        mServer.getProductApi().post("flashcard_states", "[{\"id\":10,\"flashcard_id\":5,\"user_id\":2,\"flashcard_status_id\":2}]", null);
        // Taken in seconds, the unit in which the recorded download time is compared below.
        long before = System.currentTimeMillis() / 1000;

        assertTrue(SyncUtils.downloadStates(mContext, mUser));

        List<FlashcardState> states = AssetHelper.loadFlashcardStates(mContext.getContentResolver(), mUser, true, false);
        // Four states are held for this user after the download. The one at index 3 carries status
        // 3, the value posted for flashcard 4.
        assertEquals(4, states.size());
        assertEquals(3, states.get(3).getFlashcardStatusId());
        long lastUpdateAt = SyncUtils.getLastUpdateAtForUserStates(mContext, mUser, "users");
        // The recorded time must fall between the moment before the download and now, so a stale
        // or unset value fails.
        assertTrue(lastUpdateAt >= before && lastUpdateAt <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void savedDatesReachTheServerAtTheNextUpload() throws Exception {
        assertTrue(SyncUtils.downloadStates(mContext, mUser));
        // A date in milliseconds, the form it must keep in the server's JSON checked below.
        mUser.setEstimatedTestDate(1900000000000L);
        AssetHelper.saveUser(mContext, mUser);

        assertTrue(SyncUtils.uploadStates(mContext, mUser));
        // Reads the user record straight from the server's users endpoint, identified by the user
        // id and email headers, to see what the upload stored.
        HttpURLConnection users = (HttpURLConnection) new URL(mServer.getRoot() + "/api/v3/users").openConnection();
        users.setRequestProperty("X-User-Id", "1");
        users.setRequestProperty("X-User-Email", mUser.getEmail());
        String user = new String(users.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(user.contains("\"estimated_test_date\":1900000000000"));
        // The last name, which the app does not hold, stays.
        assertTrue(user, user.contains("\"last_name\":\"Rivera\""));
    }

    @Test
    public void contentSyncAddsANewItem() {
        mServer.getProductApi().post("content", "{\"monographs\":[{\"id\":4,\"category_id\":81,\"generic_name\":\"Doxycycline\"}]}", null);
        // Monograph 4 exists only on the server until the content sync runs.
        assertNull(AssetHelper.loadMonograph(mContext.getContentResolver(), 4));

        // The provider is read right after this call, so the sync has to finish before it returns.
        SyncUtils.syncContent();

        assertNotNull(AssetHelper.loadMonograph(mContext.getContentResolver(), 4));
        assertEquals("Doxycycline", AssetHelper.loadMonograph(mContext.getContentResolver(), 4).getGenericName());
    }
}
