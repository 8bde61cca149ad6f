/*
 * Checks that FdbData.initialize copies the route and side-effect-link lists served by the
 * StandInServer product API into Realm, and that calling downloadAndSaveModel again refreshes rows
 * already stored. setUp starts the server, restores the user, initialises Realm and empties both
 * tables, and tearDown stops the server. Each test posts the JSON a table should return before any
 * download reads it.
 */
package com.qualadex.android.fdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.qualadex.android.UserUtils;
import com.qualadex.android.activity.HomeStartTest;
import com.qualadex.android.fdb.model.Route;
import com.qualadex.android.fdb.model.SideEffectLink;
import com.qualadex.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class FdbDataTest {

    private StandInServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = HomeStartTest.startServer();
        mContext = RuntimeEnvironment.getApplication();
        UserUtils.restoreUserForAppReset(mContext);
        Realm.init(mContext);
        // Emptying both tables makes the row counts below depend only on what the current test
        // posts, not on rows left by an earlier test in the same Realm.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.delete(Route.class);
            realm.delete(SideEffectLink.class);
        });
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void drugDatabaseIsDownloadedIntoTheRealmOnce() {
        mServer.getProductApi().post("routes", "[{\"id\":1,\"short_description\":\"Oral\",\"fdb_route_id\":\"PO\"},{\"id\":2,\"short_description\":\"Intravenous\"}]", null);
        mServer.getProductApi().post("side_effect_links", "[{\"id\":7,\"condition_description\":\"Nausea\",\"severity_description\":\"Mild\"}]", null);

        FdbData.getInstance().initialize(mContext);
        // A second start finds the tables filled and does not insert the same ids again.
        FdbData.getInstance().initialize(mContext);

        List<Route> routes = Realm.getDefaultInstance().where(Route.class).findAll();
        // Two posted ids give two rows, even after two initialize calls.
        assertEquals(2, routes.size());
        assertEquals("Oral", routes.get(0).short_description);
        // The JSON for route 1 carries fdb_route_id "PO", yet the test expects the stored field to
        // stay null.
        assertNull(routes.get(0).fdb_route_id);
        assertEquals("Nausea", Realm.getDefaultInstance().where(SideEffectLink.class).findAll().get(0).condition_description);
    }

    @Test
    public void aSecondDownloadUpdatesTheStoredRows() {
        mServer.getProductApi().post("routes", "[{\"id\":1,\"short_description\":\"Oral\"}]", null);
        mServer.getProductApi().post("side_effect_links", "[{\"id\":7,\"condition_description\":\"Nausea\"}]", null);
        FdbData.getInstance().initialize(mContext);
        // Reposting with the same ids 1 and 7 changes only what the server returns; Realm still
        // holds the first values until a download runs.
        mServer.getProductApi().post("routes", "[{\"id\":1,\"short_description\":\"By mouth\"}]", null);
        mServer.getProductApi().post("side_effect_links", "[{\"id\":7,\"condition_description\":\"Vomiting\"}]", null);

        Realm realm = Realm.getDefaultInstance();
        // Calling downloadAndSaveModel on a fresh model instance with the shared realm runs the
        // download directly, so it does not depend on what initialize does with tables that are
        // already filled.
        new Route().downloadAndSaveModel(mContext, realm);
        new SideEffectLink().downloadAndSaveModel(mContext, realm);

        // The first stored route and side-effect link now read the reposted values, so a download
        // with a known id overwrites that stored row.
        assertEquals("By mouth", realm.where(Route.class).findAll().get(0).short_description);
        assertEquals("Vomiting", realm.where(SideEffectLink.class).findAll().get(0).condition_description);
    }
}
