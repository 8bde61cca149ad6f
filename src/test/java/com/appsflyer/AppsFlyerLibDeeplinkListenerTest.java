/*
 * Robolectric tests that open the app with a VIEW intent carrying a link. They check what the
 * AppsFlyer conversion listener heard and what was stored under deeplinkAttribution in the
 * appsflyer-data preferences. openWith sets up in order: init with a listener that logs into
 * mHeard, then startTracking, then build an Activity from the link.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerLibDeeplinkListenerTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with an empty log.
     */
    private final List<String> mHeard = new ArrayList<>();

    private Application openWith(String link) {
        Application app = RuntimeEnvironment.getApplication();
        AppsFlyerLib.getInstance().init("key", new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> attribution) {
                // Logs the campaign parameter, so the expected text "[open spring]" comes from the
                // link's campaign=spring.
                mHeard.add("open " + attribution.get("campaign"));
            }

            @Override
            public void onAttributionFailure(String error) {
                mHeard.add("failure");
            }
        }, app);
        AppsFlyerLib.getInstance().startTracking(app);
        // setup() drives the activity through create, start and resume with the link as its
        // intent.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        return app;
    }

    @Test
    public void deepLinkOpenIsSavedAndPassedOn() throws Exception {
        Application app = openWith("qualadex://open?campaign=spring&media_source=mail");

        assertEquals("[open spring]", mHeard.toString());
        String saved = app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("deeplinkAttribution", null);
        assertEquals("mail", new JSONObject(saved).getString("media_source"));
    }

    @Test
    public void unreadableLinkReportsFailure() {
        Application app = openWith("mailto:someone@example.com");

        assertEquals("[failure]", mHeard.toString());
        // Even a link that ends in failure must leave a deeplinkAttribution entry stored.
        assertTrue(app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).contains("deeplinkAttribution"));
    }

    @Test
    public void eachLinksAttributionHoldsItsOwnParametersOnly() throws Exception {
        // This first link opens before the second, so the check below shows its name value does
        // not carry over into the later attribution.
        openWith("qualadex://open?destination=messages&name=Inbox");
        Application app = openWith("qualadex://open?campaign=fall");

        String saved = app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("deeplinkAttribution", null);
        assertEquals("fall", new JSONObject(saved).getString("campaign"));
        assertFalse(new JSONObject(saved).has("name"));
    }
}
