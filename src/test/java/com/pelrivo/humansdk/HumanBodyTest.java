/*
 * Drives a HumanBody view in a Robolectric Activity, with a StandInServer behind the server_root
 * preference. A HumanBodyInterface logs each callback together with the thread it ran on. Tests
 * call public methods and read back the JavaScript the view handed to its WebView. They also call
 * the HumanKitAndroid page bridge as the page would, and check the resulting files, intents and
 * lookups.
 */
package com.pelrivo.humansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.qualadex.stub.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HumanBodyTest {

    private StandInServer mServer;
    private HumanBody mBody;
    /**
     * Synchronized because bridge calls can arrive from threads other than the main one.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer(0).start();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_root", mServer.getRoot()).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mBody = new HumanBody(activity);
        activity.setContentView(mBody);
        mBody.setInterface(new HumanBodyInterface() {
            private void record(String event) {
                // The suffix records whether the callback ran on the main looper, and the tests
                // expect "@main".
                mEvents.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
            }
            @Override public void onModuleLoaded() { record("loaded"); }
            @Override public void onInvalidSDK() { record("invalid"); }
            @Override public void onObjectSelected(String objectId) { record("selected " + objectId); }
            @Override public void onAnimationComplete() { record("complete"); }
            @Override public void onScreenshot(Bitmap image) { record("screenshot"); }
            @Override public void onChapterTransition(String text) { record("chapter " + text); }
        });
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private ShadowWebView webView() {
        return shadowOf(mBody.mWebView);
    }

    /**
     * Runs the call, then drains the main looper so posted script evaluation happens before the
     * last script is read back.
     */
    private String lastScript(Runnable call) {
        call.run();
        ShadowLooper.idleMainLooper();
        return webView().getLastEvaluatedJavascript();
    }

    @Test
    public void loadWithTheRefusedKeyEndsInOnInvalidSdk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Built with any key and secret; the loop below waits for a status to be stored.
        new HumanMind(app, "any-key", "any-secret");
        // The stand-in key service answers 403, which the key check stores.
        for (int i = 0; i < 250 && app.getSharedPreferences("HumanPreferences", 0).getInt("AUTH_STATUS", 0) == 0; i++) {
            // Up to 250 passes of 20 ms, about five seconds, while the stored AUTH_STATUS is still
            // 0.
            Thread.sleep(20);
        }
        assertEquals(403, app.getSharedPreferences("HumanPreferences", 0).getInt("AUTH_STATUS", 0));

        mBody.load("heart_chambers");

        // With the refused key, load must report invalid on the main thread and load no URL.
        assertEquals(0, HumanMind.authenticated);
        assertEquals(List.of("invalid@main"), mEvents);
        assertNull(webView().getLastLoadedUrl());
    }

    @Test
    public void publicCallsPostTheScriptsTheyName() {
        // Each call must produce exactly this script; the chapter call plays one chapter without
        // looping.
        assertEquals("Human.view.camera.fly.flyTo({objectId: \"heart\"});", lastScript(() -> mBody.animateTo("heart")));
        assertEquals("Human.view.camera.zoom(2.5);", lastScript(() -> mBody.zoom(2.5f)));
        assertEquals("Human.timeline.play({startChapterId:\"c2\",loop: false,numChapters: 1});",
                lastScript(() -> mBody.moveToChapter("c2")));
        assertEquals("Human.timeline.scrub({ time: 1.5 });", lastScript(() -> mBody.moveToTime(1.5f)));
        assertEquals("Human.timeline.pause();", lastScript(mBody::pause));
        assertEquals("Human.view.isolate.setEnabled(true);", lastScript(() -> mBody.isolate(true)));
        // Leaving a view mode turns highlighting back on; leaving dissect restores x-ray.
        assertEquals("Human.view.highlight.setEnabled(true);", lastScript(() -> mBody.isolate(false)));
        assertEquals("Human.view.xray.setEnabled(true);", lastScript(() -> mBody.xray(true)));
        assertEquals("Human.view.xray.setEnabled(true);", lastScript(() -> mBody.dissect(false)));
    }

    @Test
    public void pageEventsReachTheInterfaceOnTheMainThread() throws Exception {
        // The bridge object registered with the WebView, called directly here as the page would
        // call it.
        HumanBody.JSInterface bridge = (HumanBody.JSInterface) webView().getJavascriptInterface("HumanKitAndroid");
        // The page calls the bridge on a thread of its own.
        Thread page = new Thread(() -> {
            // Each chapter entry is split on :::::, here giving c1 and the title Intro that the
            // last assertion reads back.
            bridge.chaptersInfo("[\"c1:::::Intro:::::First chapter\"]");
            bridge.moduleLoaded();
            bridge.chapterTransition("c1");
            bridge.onObjectSelected("heart");
        });
        page.start();
        page.join();
        // Running 5 ms of main-looper time delivers the callbacks the bridge posted; chaptersInfo
        // adds no event, so three are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertEquals(List.of("loaded@main", "chapter c1@main", "selected heart@main"), mEvents);
        assertEquals("Intro", mBody.currentChapter.title);
    }

    @Test
    public void shareSendsTheImageThePageReturnsThroughAChooser() {
        // share must ask the page for an image and have it passed back through shareImage.
        assertTrue(lastScript(mBody::share).contains("HumanKitAndroid.shareImage(imgsrc);"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x2 PNG, sent as a base64 data URL shaped like the page's answer.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HumanBody.JSInterface bridge = (HumanBody.JSInterface) webView().getJavascriptInterface("HumanKitAndroid");

        bridge.shareImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));

        Intent chooser = shadowOf((Activity) mBody.getContext()).getNextStartedActivity();
        // The chooser wraps the SEND intent in EXTRA_INTENT, and its stream must be a content URI
        // for the cached shareImage.png.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.qualadex.android.provider/cache/shareImage.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void findModuleSearchesTheServiceAndSortsByTheTitleNumber() {
        new HumanMind(RuntimeEnvironment.getApplication(), "any-key", "any-secret");
        // "I25" must match both modules, ordered with heart_overview first; "Z99" matches none and
        // gives an empty array rather than null.
        HKModule[] modules = mBody.findModule("I25");
        List<String> names = new ArrayList<>();
        for (HKModule module : modules) {
            names.add(module.moduleName);
        }
        assertEquals(List.of("heart_overview", "heart_chambers"), names);
        assertEquals(0, mBody.findModule("Z99").length);
    }

    @Test
    public void aSearchResultWithAFieldMissingEndsTheModulesFound() throws Exception {
        // A one-off server on a free port answering /search; its second result lacks description
        // and thumbnail_url.
        HttpServer search = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        search.createContext("/search", exchange -> StandInServer.send(exchange, 200, "{\"results\":["
                + "{\"title\":\"Part 2\",\"module_name\":\"b\",\"description\":\"\",\"thumbnail_url\":\"\"},"
                + "{\"title\":\"Part 1\",\"module_name\":\"a\"}]}"));
        search.start();
        // BASE_URL is a static field, so findModule now asks this server.
        HumanMind.BASE_URL = "http://127.0.0.1:" + search.getAddress().getPort() + "/";
        try {
            HKModule[] modules = mBody.findModule("I25");
            // Only the complete first result comes back, because the incomplete one ends the
            // modules found.
            assertEquals(1, modules.length);
            assertEquals("b", modules[0].moduleName);
        } finally {
            // stop(0) shuts the server down at once.
            search.stop(0);
        }
    }

    @Test
    public void anObjectNotInTheSceneHasNoScreenPosition() {
        // Passes as long as the view's callback takes the page's "null" answer without throwing.
        mBody.getScreenPosition("absent");
        ShadowLooper.idleMainLooper();
        // The page answers "null" for an id it does not hold.
        webView().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    }

    @Test
    public void deleteLocalContentRemovesTheDownloadedFolders() throws Exception {
        // One file goes under content and one under Thumbnails, so both folders exist before the
        // delete.
        File module = new File(mBody.getContext().getFilesDir(), "content/heart/model.json");
        module.getParentFile().mkdirs();
        Files.write(module.toPath(), new byte[] {1});
        File thumbnail = new File(mBody.getContext().getFilesDir(), "Thumbnails/heart.png");
        thumbnail.getParentFile().mkdirs();
        Files.write(thumbnail.toPath(), new byte[] {1});

        mBody.deleteLocalContent();

        // The whole content folder and the Thumbnails folder must be gone, not only their files.
        assertFalse(new File(mBody.getContext().getFilesDir(), "content").exists());
        assertFalse(thumbnail.getParentFile().exists());
    }
}
