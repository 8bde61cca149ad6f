/*
 * Hosts a WebView that shows a 3D anatomy page served from localhost on HumanMind.port, and drives
 * that page by sending it JavaScript strings. Command methods post a Runnable so that
 * evaluateJavascript runs on the WebView's thread. Query methods read replies through
 * ValueCallback, and some block the caller on a CountDownLatch until a reply arrives. The inner
 * JSInterface is registered as window.HumanKitAndroid; the page calls it with chapters, module
 * data, timeline ticks, selections and images, and it updates the public fields and forwards
 * events to HumanBodyInterface on the main looper. setInterface has to come before load and before
 * any page event, since both use humanBodyInterface, and setUIoptions has to come before load for
 * its options to reach the URL.
 */
package com.pelrivo.humansdk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.MutableBoolean;
import android.view.LayoutInflater;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A layout that wraps the inflated WebView and offers camera, timeline, view-mode and snapshot
 * commands for the loaded module.
 */
public class HumanBody extends RelativeLayout {

    /**
     * Bound in init from the inflated layout; every command and query goes through this view.
     */
    WebView mWebView;
    /**
     * Empty until JSInterface.moduleInfo copies the page's title and description into them.
     */
    public String moduleTitle = "", moduleDescription = "";
    /**
     * currentTime follows timelineUpdate and drops back to 0 on timelineCompleted; duration is
     * parsed by getDuration from the page's lastTime value.
     */
    public float currentTime, duration;
    /**
     * Looked up in chapters on each chapter transition; it becomes null when the id has no entry.
     */
    public HKChapter currentChapter;
    /**
     * Filled by moduleInfo from the page's playPause and scrubber flags.
     */
    public Boolean hasPlayPause = false, hasScrubber = false;
    /**
     * Keyed by chapter id; chaptersInfo clears and refills it for each module.
     */
    public HashMap<String, HKChapter> chapters = new HashMap<>();
    /**
     * Chapter ids in the order the page sent them; each HKChapter's index equals its position
     * here.
     */
    public ArrayList<String> chapterList = new ArrayList<>();
    /**
     * Keyed by annotation id; getAnnotations swaps in a new map on every chapter transition.
     */
    public HashMap<String, HKAnnotation> annotations = new HashMap<>();
    /**
     * Enabled leaf object ids from the last getObjects reply; enablePicking and disablePicking
     * walk this list.
     */
    public ArrayList<String> objectIDs = new ArrayList<>();
    /**
     * Maps object id to display name, with quote characters removed by getDisplayName.
     */
    public HashMap<String, String> objects = new HashMap<>();
    /**
     * Receiver of load, selection, chapter, screenshot and animation events; set through
     * setInterface.
     */
    private HumanBodyInterface humanBodyInterface;
    /**
     * Private, so within this class only setUIoptions replaces it and only load reads it.
     */
    private HashMap<HumanUIOptions, Boolean> uiOptions = new HashMap<>();
    /**
     * disableLabels and disableAnnotations record hide requests so that load can send them again.
     * isXray records the last xray(...) call so that dissect(false) can turn xray back on.
     */
    private Boolean disableLabels = false, disableAnnotations = false, isXray = false;
    /**
     * Bound to the main looper, so delayed hiders and bridge callbacks run on the UI thread.
     */
    private Handler runHandler = new Handler(Looper.getMainLooper());
    /**
     * Built once in init and kept, so load posts the same Runnable objects each time.
     */
    private Runnable labelHider, annoHider;

    public HumanBody(Context context) {
        super(context);
        init(context);
    }

    /**
     * Unpacks an Android ARGB int into floats from 0 to 1 in R, G, B, A order. For example,
     * 0x80FF0000 gives red 255/255 = 1.0, green 0, blue 0 and alpha 128/255 ≈ 0.502. The & 0xFF
     * mask undoes the sign extension of >> 24 when the alpha byte is 128 or more.
     */
    private static float[] colorToRGBA(int color){
        float[] rgba = new float[4];
        rgba[0] = (float) (color >> 16 & 0xFF) / 255.0f;
        rgba[1] = (float) (color >> 8 & 0xFF) / 255.0f;
        rgba[2] = (float) (color & 0xFF) / 255.0f;
        rgba[3] = (float) (color >> 24 & 0xFF) / 255.0f;
        return rgba;
    }

    /**
     * The map is replaced at once, but it is filled later on the UI thread when the page replies.
     * Until then, readers see an empty map. Each reply entry is stored under its annotationId
     * along with its objectId, title and description.
     */
    private void getAnnotations(){
        annotations = new HashMap<>();
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.mobile.getAnnotations();";
                mWebView.evaluateJavascript(code, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String response) {
                        Gson gson = new Gson();
                        // evaluateJavascript hands back JSON text, and Gson returns null for the
                        // text "null", which the following check handles.
                        ArrayList<HashMap<String, String>> boList = gson.fromJson(
                                response, new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
                        if (boList != null) {
                            for (Map<String, String> m : boList) {
                                String title = m.get("title");
                                String description = m.get("description");
                                String annoID = m.get("annotationId");
                                String objID = m.get("objectId");
                                HKAnnotation anno = new HKAnnotation(objID,title,description);
                                annotations.put(annoID,anno);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Two stages: one evaluation gets the enabled leaf ids, then its callback starts a separate
     * display-name query for each id. So objects fills in one reply at a time.
     */
    private void getObjects(){
        objectIDs = new ArrayList<>();
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.scene.getEnabledLeaves();";
                mWebView.evaluateJavascript(code, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String response) {
                        if (response != null) {
                            Gson gson = new Gson();
                            // The parsed list replaces objectIDs itself, not a copy, so the
                            // picking methods see whatever this reply holds.
                            objectIDs = gson.fromJson(
                                    response, new TypeToken<ArrayList<String>>(){}.getType());
                            if (objectIDs != null){
                                for (String oid : objectIDs){
                                    getDisplayName(oid);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    private void getDisplayName(final String oid){
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns the id into an escaped string literal, so a quote or
                // backslash inside the id stays part of the id.
                String code = "Human.scene.objects[" + JSONObject.quote(oid) + "].displayName;";
                mWebView.evaluateJavascript(code, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String response) {
                        if(response != null) {
                            // A string result comes back JSON-encoded, with double quotes around
                            // it. Removing every quote character turns "Femur" into Femur. An
                            // undefined property comes back as the text null and is stored as that
                            // text.
                            if (response.contains("\"")){
                                response = response.replaceAll("\"","");
                            }
                            objects.put(oid,response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Gson reads the numeric lastTime into a String map value as text, for example "12.5", which
     * Float.parseFloat then turns into 12.5f.
     */
    private void getDuration(){
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.timeline.getTimeFrame();";
                mWebView.evaluateJavascript(code, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String response) {
                        Gson gson = new Gson();
                        Map<String, String> tinfo = gson.fromJson(
                                response, new TypeToken<HashMap<String, String>>(){}.getType());
                        if (tinfo != null) {
                            duration = Float.parseFloat(tinfo.get("lastTime"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Inflates human_layout into this view, configures the WebView, registers the bridge, and
     * builds the two hider Runnables that load posts later.
     */
    private void init(Context context) {
        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.human_layout, this, true);
        // Binding the WebView
        mWebView = findViewById(R.id.webView);
        // Add javascript to webview settings to make bridge
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is needed both for the engine page and for addJavascriptInterface calls to
        // reach JSInterface.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(false);
        // With no cache, and with the clearCache call below, every load goes to the local server
        // again and does not reuse copies from earlier runs.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Add javascript interface to handle functions in webpage
        mWebView.addJavascriptInterface(new JSInterface(context, mWebView),"HumanKitAndroid");
        mWebView.clearCache(true);

        // Returning true in both branches means the WebView never navigates by itself. Local
        // server pages are loaded here, and every other URL goes to an outside app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isLocalContentUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The context may not be an Activity, and starting an activity from a
                        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d("BDH", "No activity for url: " + url);
                    }
                }
                return true;
            }
        });

        // Remote debugging of the app's WebViews only in a debuggable build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // The page's alert is shown as a native dialog that cannot be cancelled, so the dialog
        // only closes through OK, which calls result.confirm and lets the page's script continue.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(context)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                // true tells the WebView the alert is handled here, so it does not show its own.
                return true;
            }
        });

        // Posted by load after a delay, so a hide request is sent again after the new page starts
        // loading.
        labelHider = new Runnable() {
            public void run() {
                hideLabels();
            }
        };

        annoHider = new Runnable() {
            public void run() {
                hideAnnotations();
            }
        };
    }

    private static boolean isLocalContentUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "http".equalsIgnoreCase(uri.getScheme())
                && "localhost".equalsIgnoreCase(uri.getHost())
                && String.valueOf(uri.getPort()).equals(String.valueOf(HumanMind.port));
    }

    /**
     * Every constructor ends in init, so the WebView and bridge are ready however the view is
     * created.
     */
    public HumanBody(Context context, AttributeSet attrs) { super(context, attrs);
        init(context);
    }

    public HumanBody(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Asks the page's camera to fly to the object with this id.
     */
    public void animateTo(final String objID) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.view.camera.fly.flyTo({objectId: " + JSONObject.quote(objID) + "});";
                mWebView.evaluateJavascript(code, null);
            }
        });

    }

    /**
     * Removes the content, assets and Thumbnails folders under the app's files directory, each
     * only if it exists as a directory. It then resets the "content" string set in the "BDH"
     * preferences to empty.
     */
    public void deleteLocalContent() {
        // The downloaded content lives in the app's files folder.
        File content = new File(getContext().getFilesDir(), "content");
        if (content.isDirectory()){
            boolean result = deleteTree(content);
            if (result){
                System.out.print("DELETED CONTENT");
            }
        }
        File assets = new File(getContext().getFilesDir(), "assets");
        if (assets.isDirectory()){
            boolean result = deleteTree(assets);
            if (result){
                System.out.println("DELETED ASSETS");
            }
        }
        File thumbs = new File(getContext().getFilesDir(), "Thumbnails");
        if (thumbs.isDirectory()){
            boolean result = deleteTree(thumbs);
            if (result){
                System.out.println("DELETED THUMBNAILS");
            }
        }
        SharedPreferences settings = getContext().getSharedPreferences("BDH", 0);
        HashSet<String> emptySet = new HashSet<>();
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("content", emptySet);
        // commit writes the preferences synchronously, so the empty set is on disk before this
        // method returns.
        editor.commit();
    }

    /** Deletes the file, or the folder with all it holds; true if it is gone. */
    private static boolean deleteTree(File file) {
        // listFiles gives null for a plain file, which ends the recursion. Children go first
        // because File.delete cannot remove a directory that still has entries.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // The children's results are not checked; only this final delete decides the return value.
        return file.delete();
    }

    /**
     * Builds a single script with one setPickable(false) per id in objectIDs and runs it in one
     * evaluation. An empty list sends an empty script.
     */
    public void disablePicking() {
        String code = "";
        for (String oid : objectIDs){
            code += "Human.scene.objects[" + JSONObject.quote(oid) + "].setPickable(false);";
        }
        final String finCode = code;
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(finCode, null);
            }
        });
    }

    /**
     * Posted Runnables run in the order they were posted, so the dissect toggle reaches the page
     * before the follow-up calls.
     */
    public void dissect(final boolean enabled) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.view.dissect.setEnabled(" + (enabled ? "true" : "false") + ");";
                mWebView.evaluateJavascript(code, null);
            }
        });

        // Turning dissect off also turns highlight on, and turns xray on again if the last xray
        // call enabled it.
        if (enabled == false){
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    String highlightCode = "Human.view.highlight.setEnabled(true);";
                    mWebView.evaluateJavascript(highlightCode, null);
                }
            });
            if (isXray){
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        String xrayCode = "Human.view.xray.setEnabled(true);";
                        mWebView.evaluateJavascript(xrayCode, null);
                    }
                });
            }
        }
    }

    /**
     * The reverse of disablePicking: one combined setPickable(true) script for the ids last
     * fetched.
     */
    public void enablePicking() {
        String code = "";
        for (String oid : objectIDs){
            code += "Human.scene.objects[" + JSONObject.quote(oid) + "].setPickable(true);";
        }
        final String finCode = code;
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(finCode, null);
            }
        });
    }

    /**
     * Does network I/O on the calling thread, so it must not run on the main thread. Any failure
     * is logged, and the modules parsed before it are sorted and returned, none if the request
     * failed.
     */
    public HKModule[] findModule(String tags) {
        // Starts empty, so a failed request returns a zero-length array instead of null.
        HKModule[] payloads = new HKModule[0];
        int found = 0;
        HttpURLConnection conn = null;
        try {
            // Searches by ICD tags in the current language and joins tags into the query as given.
            URL url = new URL(HumanMind.BASE_URL + "search?t=ICD:" + tags + "&ol=" + HumanMind.currentLanguage.code());
            conn = HttpUtil.Manager.getSecureConnection(url);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            int response = conn.getResponseCode();
            InputStream is = conn.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String inputLine;
            StringBuilder sb = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }
            String result = sb.toString();
            JSONObject jobj = new JSONObject(result);
            JSONArray mods = jobj.getJSONArray("results");
            // The array is sized to the result count, while found counts only the entries actually
            // built. If the third of five results has no description, getString throws, found
            // stays at 2, and the trim below returns those two.
            payloads = new HKModule[mods.length()];
            for (int i = 0; i < mods.length(); i++) {
                JSONObject hm = mods.getJSONObject(i);
                String name = hm.getString("title");
                String moduleName = hm.getString("module_name");
                String desc = hm.getString("description");
                String thumb = hm.getString("thumbnail_url");
                HKModule payload = new HKModule(name, moduleName, desc, thumb);
                payloads[found++] = payload;
            }
        } catch (Exception e) {
            Log.d("BDH","Search content error: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Cuts the array down to the entries parsed before any failure.
        payloads = Arrays.copyOf(payloads, found);
        // Sort by the first number found in each title; titles without a number come first
        final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+");
        // Arrays.sort on objects is stable, so titles with the same number keep the server's
        // order.
        Arrays.sort(payloads, new Comparator<HKModule>()
        {
            @Override
            public int compare(HKModule p1, HKModule p2)
            {
                Matcher m1 = NUMBER_PATTERN.matcher(p1.title);
                // Takes the first run of digits, with an optional minus sign, as the key. "Heart
                // 12" gives 12, "Lung 3" gives 3 and "Overview" gives -1, so the order is
                // Overview, Lung 3, Heart 12.
                int n1 = m1.find() ? Integer.parseInt(m1.group()) : -1;
                Matcher m2 = NUMBER_PATTERN.matcher(p2.title);
                int n2 = m2.find() ? Integer.parseInt(m2.group()) : -1;
                return Integer.compare(n1, n2);
            }
        });
        return payloads;
    }

    /**
     * Makes two chained evaluations, zoom and then lookAt, with the second posted from the first's
     * callback. The caller then waits at most 100 ms. Both callbacks run on the UI thread, so when
     * this is called on that thread they cannot run during the wait, and the defaults (zoom 0, eye
     * x 0) come back.
     */
    public HKCamera getCameraInfo() {
        // Counted down only after the second reply, so a full wait means both zoom and lookAt were
        // stored.
        final CountDownLatch latch = new CountDownLatch(1);
        HashMap<String,Float> eye = new HashMap<>();
        eye.put("x",0.0f);
        HashMap<String,HashMap<String,Float>> lookAt = new HashMap<>();
        lookAt.put("eye",eye);
        final HKCamera camera = new HKCamera(lookAt,0.0);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.view.camera.getZoom();";
                mWebView.evaluateJavascript(code, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String response) {
                        // The zoom reply is a plain number such as 2.5, so it parses directly.
                        camera.zoom = Float.parseFloat(response);
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                String code = "Human.view.camera.getLookAt();";
                                mWebView.evaluateJavascript(code, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String response) {
                                        HashMap<String, HashMap<String, Float>> jMap = new Gson().fromJson(
                                                response, new TypeToken<HashMap<String, HashMap<String, Float>>>(){}.getType());
                                        HashMap<String,Float> camEye = jMap.get("eye");
                                        camera.camInfo = jMap;
                                        latch.countDown();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        try {
            // A timeout is not reported: the camera comes back with whatever the callbacks had
            // stored by then.
            latch.await(100, TimeUnit.MILLISECONDS);
        } catch (Exception e){
            System.out.println("LATCH FAIL?? " + e.getMessage());
        }
        return camera;
    }

    /**
     * Projects the object's center to canvas coordinates and waits at most 100 ms for the reply.
     * As in getCameraInfo, the reply is handled on the UI thread.
     */
    public double[] getScreenPosition(final String oid) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Kept as {0, 0} when the reply does not arrive in time or the object is missing.
        final double[] pos = new double[] {0.0,0.0};
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.renderer.worldPositionToCanvas(Human.scene.objects[" + JSONObject.quote(oid) + "].center, [0,0]);";
                mWebView.evaluateJavascript(code, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String response) {
                        // The reply is a JSON array such as "[120.5,300]". Dropping the first and
                        // last characters and splitting on commas gives 120.5 and 300. An id not
                        // in the scene gives "null" and keeps {0, 0}.
                        if (!"null".equals(response)) {
                            String[] res = response.substring(1,response.length() - 1).split(",");
                            pos[0] = Double.parseDouble(res[0]);
                            pos[1] = Double.parseDouble(res[1]);
                        }
                        System.out.println("GOT POS: " + pos[0] + "," + pos[1]);
                        latch.countDown();
                    }
                });
            }
        });
        try {
            latch.await(100, TimeUnit.MILLISECONDS);
        } catch (Exception e){
            System.out.println("LATCH FAIL?? " + e.getMessage());
        }
        System.out.println("returning POS: " + pos[0] + "," + pos[1]);
        return pos;
    }

    /**
     * Sets the flag so that a later load hides annotations again on the new page.
     */
    public void hideAnnotations() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.view.annotations.setShown(false);";
                mWebView.evaluateJavascript(code, null);
            }
        });
        disableAnnotations = true;
    }

    /**
     * Sets the flag so that a later load turns labels off again on the new page.
     */
    public void hideLabels() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.view.labels.setEnabled(false);";
                mWebView.evaluateJavascript(code, null);
            }
        });
        disableLabels = true;
    }

    /**
     * Turning isolate off also turns highlight back on. xray is not restored here, unlike in
     * dissect.
     */
    public void isolate(final boolean enabled) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.view.isolate.setEnabled(" + (enabled ? "true" : "false") + ");";
                mWebView.evaluateJavascript(code, null);
            }
        });
        if (enabled == false){
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    String highlightCode = "Human.view.highlight.setEnabled(true);";
                    mWebView.evaluateJavascript(highlightCode, null);
                }
            });
        }
    }

    /**
     * When HumanMind.authenticated is 0, nothing loads and only onInvalidSDK is called. Otherwise
     * it builds a localhost URL from the UI options, the module and the language, loads it, and
     * schedules the recorded hide requests.
     */
    public void load(String module) {
        System.out.println("LOAD: authenticated == " + HumanMind.authenticated);
        if (HumanMind.authenticated == 0){
            humanBodyInterface.onInvalidSDK();
        } else {
            // Defaults when no option is given: slider off, tools on, info on, reset/center on,
            // object tree off, play-pause on.
            Boolean uiSlider = false, uiTools = true, uiInfo = true, uiCenter = true, uiObjectTree = false, uiPlayPause = true;
            if (this.uiOptions.containsKey(HumanUIOptions.slider)) uiSlider = this.uiOptions.get(HumanUIOptions.slider);
            if (this.uiOptions.containsKey(HumanUIOptions.tools)) uiTools = this.uiOptions.get(HumanUIOptions.tools);
            if (this.uiOptions.containsKey(HumanUIOptions.info)) uiInfo = this.uiOptions.get(HumanUIOptions.info);
            if (this.uiOptions.containsKey(HumanUIOptions.reset)) uiCenter = this.uiOptions.get(HumanUIOptions.reset);
            if (this.uiOptions.containsKey(HumanUIOptions.animation)) uiPlayPause = this.uiOptions.get(HumanUIOptions.animation);
            if (this.uiOptions.containsKey(HumanUIOptions.objects)) uiObjectTree = this.uiOptions.get(HumanUIOptions.objects);
            // An "all" entry overrides every individual option, in either direction.
            if (this.uiOptions.containsKey(HumanUIOptions.all)) {
                uiSlider = this.uiOptions.get(HumanUIOptions.all);
                uiTools = uiSlider;
                uiInfo = uiSlider;
                uiCenter = uiSlider;
                uiObjectTree = uiSlider;
                uiPlayPause = uiSlider;
            }
            // ui-nav=false and image-display=fallback are in every module URL.
            String path = "http://localhost:" + HumanMind.port + "/?image-display=fallback&ui-nav=false";
            // With no options set, the defaults give
            // &ui-slider=false&ui-center=true&ui-object-tree=false&ui-tools=true&ui-cross-section=true&ui-info=true.
            // With {all: false}, the else branch adds only &ui-load-progress=true&ui-all=false.
            if (uiSlider || uiTools || uiInfo || uiCenter || uiPlayPause || uiObjectTree) {
                path += "&ui-slider=" + uiSlider;
                path += "&ui-center=" + uiCenter;
                path += "&ui-object-tree=" + uiObjectTree;
                // Play-pause on adds no parameter, so the page's own default applies; off hides
                // the scrubber too.
                if (!uiPlayPause) {
                    path += "&ui-play-pause=false";
                    path += "&ui-scrubber=false";
                }
                if (uiTools) {
                    path += "&ui-tools=true";
                    path += "&ui-cross-section=true";
                } else {
                    path += "&ui-tools=false";
                    path += "&ui-cross-section=false";
                }
                if (uiInfo) {
                    path += "&ui-info=true";
                } else {
                    path += "&ui-info=false";
                    // Turning info off also turns off the tour.
                    path += "&ui-tour=false";
                }
            } else {
                path += "&ui-load-progress=true&ui-all=false";
            }
            // A module name ending in .json is passed as m=; any other name is passed as be=.
            if (module.endsWith(".json")){
                path += "&m=" + module;
            } else {
                path += "&be=" + module;
            }
            path += "&lang=" + HumanMind.currentLanguage.code();
            System.out.println("loading: " + path);
            // The full URL is also kept in HumanMind.moduleURL.
            HumanMind.moduleURL = path;
            mWebView.loadUrl(path);
            // Labels are hidden 50 ms after annotations, 300 ms against 250 ms after the load
            // starts.
            if (disableAnnotations) {
                runHandler.postDelayed(annoHider, 250);
            }
            if (disableLabels) {
                runHandler.postDelayed(labelHider, 300);
            }
        }
    }

    /**
     * Loads the server's root page, with no UI, module or language parameters.
     */
    public void loadIndex() {
        String path = "http://localhost:" + HumanMind.port + "/";
        System.out.println("loading: " + path);
        HumanMind.moduleURL = path;
        mWebView.loadUrl(path);
    }

    public void lockCamera(final Boolean locked) {
        // A Boolean concatenates as true, false or null in the script.
        final String code = "Human.input.disableCameraXRotation=" + locked + ";";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    public void moveToChapter(final String chapterID) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // Plays exactly one chapter, starting at the given id, without looping.
                String code = "Human.timeline.play({startChapterId:" + JSONObject.quote(chapterID) + ",loop: false,numChapters: 1});";
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    /**
     * Jumps the timeline to this time, written as the float's decimal text, for example 2.5.
     */
    public void moveToTime(final float time) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.timeline.scrub({ time: " + time + " });";
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    public void nextChapter() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.timeline.next();";
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    /**
     * Splits the total yaw and pitch into equal steps at 30 per second. For yaw 90, pitch 0 and
     * duration 2, frameCount is 60, each step turns 1.5, and 60 steps go out about 33 ms apart.
     */
    public void orbit(final float yaw, final float pitch, final float duration) {
        float frameCount = 30.0f * duration;
        yawAmount = yaw / frameCount;
        pitchAmount = pitch / frameCount;
        orbitDuration = duration;
        // The cast truncates, so duration 0.5 gives 15 steps, and anything under 1/30 s gives 0
        // steps, so nothing is sent.
        doOrbit((int) frameCount);
    }

    /**
     * One second, which is 30 steps.
     */
    public void orbit(final float yaw, final float pitch) {
        orbit(yaw,pitch,1.0f);
    }

    public void pan(float x, float y, float z) {
        final String code = "Human.view.camera.pan({x: " + x + ", y:" + y + ", z:" + z + "});";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    public void pause() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.timeline.pause();";
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    public void play() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.timeline.play();";
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    /**
     * Waits with no timeout for the page's playing flag. The callback that releases the latch runs
     * on the UI thread, so this has to be called off that thread or the wait never ends.
     */
    public boolean playing() {
        final CountDownLatch latch = new CountDownLatch(1);
        MutableBoolean val = new MutableBoolean(false);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.timeline.playing;";
                mWebView.evaluateJavascript(code, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String response) {
                        // Only the exact text true (in any case) gives true; null or any other
                        // reply gives false.
                        val.value = Boolean.parseBoolean(response);
                        latch.countDown();
                    }
                });
            }
        });
        try {
            latch.await();
        } catch (Exception e){
            System.out.println("LATCH FAIL?? " + e.getMessage());
        }
        return val.value;

    }

    public void prevChapter() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.timeline.prev();";
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    public void resetScene() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.init.reset();";
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    /**
     * Returns at once. The page renders a snapshot and passes its data URL to
     * HumanKitAndroid.returnImage, which later calls onScreenshot.
     */
    public void screenshot() {
        final String js = "var getWebViewSnapshot = function (params, callback) { " +
                "window.HumanSnapshot.get(params, function (image) { callback(image.src); }); " +
                "}; " +
                "getWebViewSnapshot({}, function(imgsrc) { " +
                "HumanKitAndroid.returnImage(imgsrc); " +
                "});";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    public void selectObject(final String objectID) {
        final String quotedID = JSONObject.quote(objectID);
        // Selects only this object, creates its label in place of others, and fires the page's
        // object.selected event with the id, all in one evaluation.
        String js = "Human.scene.setSelectedObjects({objectIds:{" + quotedID + ":true}});" +
                "Human.view.labels.createLabel({ objectId: " + quotedID + ", afterDelay: true, replace: true });" +
                "Human.events.fire(\"object.selected\"," + quotedID + ");";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    public void setBackgroundColor(final int topColor, final int bottomColor) {
        // The page gets eight floats, top RGBA then bottom RGBA. White 0xFFFFFFFF gives 1.0 for
        // all four values.
        float[] topColorA = colorToRGBA(topColor), bottomColorA = colorToRGBA(bottomColor);
        String js = "window.HumanBackground.setColors([" +
                topColorA[0] + "," + topColorA[1] + "," + topColorA[2] + "," + topColorA[3] + "," +
                bottomColorA[0] + "," + bottomColorA[1] + "," + bottomColorA[2] + "," + bottomColorA[3] +
                "]);";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    public void setBackgroundColor(final int topColor, final int bottomColor, final String gradientType) {
        float[] topColorA = colorToRGBA(topColor), bottomColorA = colorToRGBA(bottomColor);
        String js = "window.HumanBackground.setColors([" +
                topColorA[0] + "," + topColorA[1] + "," + topColorA[2] + "," + topColorA[3] + "," +
                bottomColorA[0] + "," + bottomColorA[1] + "," + bottomColorA[2] + "," + bottomColorA[3] +
                "]);";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
        // Posted after the colors, so the gradient type is applied after them.
        final String gradientJs = "window.HumanBackground.setGradientType(" + JSONObject.quote(gradientType) + ");";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(gradientJs, null);
            }
        });
    }

    public void setHighlightColor(final int color) {
        float[] rgba = colorToRGBA(color);
        // Only R, G and B are sent; the alpha byte of the color is dropped.
        String js =  "Human.renderer.highlightColor = [" + rgba[0] + "," + rgba[1] + "," + rgba[2] + "];";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    public void setInterface(HumanBodyInterface instance) {
        humanBodyInterface = instance;
    }

    /**
     * Keeps the caller's map itself, so later changes the caller makes to it also reach the next
     * load.
     */
    public void setUIoptions(HashMap<HumanUIOptions, Boolean> opts) {
        uiOptions = opts;
    }

    /**
     * Same snapshot script as screenshot, but the image goes to HumanKitAndroid.shareImage, which
     * opens the share chooser.
     */
    public void share() {
        String js = "var getWebViewSnapshot = function (params, callback) { " +
                "window.HumanSnapshot.get(params, function (image) { callback(image.src); }); " +
                "}; " +
                "getWebViewSnapshot({}, function(imgsrc) { " +
                "HumanKitAndroid.shareImage(imgsrc); " +
                "});";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    public void showAnnotations() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.view.annotations.setShown(true);";
                mWebView.evaluateJavascript(code, null);
            }
        });
        disableAnnotations = false;
    }

    public void showLabels() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.view.labels.setEnabled(true);";
                mWebView.evaluateJavascript(code, null);
            }
        });
        disableLabels = false;
    }

    public void undo() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.view.dissect.undo();";
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    public void undoSelections() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.scene.setSelectedObjects({replace:true});";
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    public void unpause() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.timeline.unpause();";
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    /**
     * Reads indexes 0 to 2 of both arrays as x, y and z, and sends eye and look through the page's
     * camera.set RPC.
     */
    public void updateCamera(float[] position, float[] lookAt, boolean animate) {
        final String js = "Human.rpc.call(null, \"camera.set\", { eye: { x: " + position[0] + ", y: " + position[1] + ", z: " + position[2] +
                " }, look: { x: " + lookAt[0] + ", y: " +  lookAt[1] + ", z: " + lookAt[2] + " }, animate: " + (animate ? "true" : "false") + " });";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    public void xray(final boolean enabled) {
        // Recorded before posting, so dissect(false) knows whether to turn xray back on.
        isXray = enabled;
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String code = "Human.view.xray.setEnabled(" + (enabled ? "true" : "false") + ");";
                mWebView.evaluateJavascript(code, null);
            }
        });

        if (enabled == false){
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    String highlightCode = "Human.view.highlight.setEnabled(true);";
                    mWebView.evaluateJavascript(highlightCode, null);
                }
            });
        }
    }

    public void zoom(float amount) {
        final String code = "Human.view.camera.zoom(" + amount + ");";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(code, null);
            }
        });
    }

    /**
     * Set by orbit and read by doOrbit on every step, so a new orbit call changes the step size of
     * any orbit still running.
     */
    private float yawAmount = 0, pitchAmount = 0, orbitDuration = 1.0f;

    // Sends one orbit step per frame (~30 fps) until the frame count runs out
    private void doOrbit(final int frames) {
        // Each call sends one step and schedules the next with one frame fewer, so a count of 0 or
        // less ends the chain.
        if (frames <= 0) return;
        final String js = "Human.rpc.call(null, \"camera.orbit\", { yaw: " + yawAmount + ", pitch: " + pitchAmount + " });";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
        final int framesLeft = frames - 1;
        final Handler handler = new Handler(Looper.getMainLooper());
        // 33 ms between steps is close to 30 per second, the rate orbit uses to work out the step
        // size.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doOrbit(framesLeft);
            }
        }, 33);
    }

    /**
     * The object exposed to the page as HumanKitAndroid. The WebView calls these methods on a
     * background thread, so any work that touches the app's views is posted to runHandler.
     */
    class JSInterface {

        Context mContext;
        WebView mWebView;

        JSInterface(Context c, WebView wv) {
            mContext = c;
            mWebView = wv;
        }

        /**
         * Writes the bitmap as PNG to shareImage.png in the cache directory, replacing the
         * previous file. PNG is lossless, so the quality value 100 has no effect.
         */
        private Uri saveToInternalStorage(Bitmap bitmap){
            File file = new File(mContext.getCacheDir(), "shareImage.png");
            FileOutputStream fOut = null;
            boolean saved = false;
            try {
                fOut = new FileOutputStream(file);
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // No image was written, so there is nothing to share.
            if (!saved) {
                return null;
            }
            // The authority is the package name plus ".provider". FileProvider throws if no
            // provider with that authority is declared.
            return FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
        }

        @android.webkit.JavascriptInterface
        public void chapterTransition(final String cid) {
            // Bridge methods are called on a WebView background thread, not the main thread. The
            // callback therefore runs on the main looper after 1 ms, where apps may touch views,
            // and the page's call returns at once. getAnnotations and getObjects only post work,
            // so their maps may still be empty or stale when onChapterTransition fires.
            Runnable task = new Runnable() {
                public void run() {
                    getAnnotations();
                    getObjects();
                    // Uses the map filled by chaptersInfo; an unknown id sets currentChapter to
                    // null.
                    currentChapter = chapters.get(cid);
                    humanBodyInterface.onChapterTransition(cid);
                }
            };
            runHandler.postDelayed(task, 1);
        }

        /**
         * Each entry has the form id:::::title:::::details. For "c1:::::Intro:::::Heart basics",
         * chapter c1 gets title Intro, details "Heart basics" and index 0. Missing parts become
         * empty strings.
         */
        @android.webkit.JavascriptInterface
        public void chaptersInfo(String chapters) {
            Gson gson = new Gson();
            ArrayList<String> chapts = gson.fromJson(
                    chapters, new TypeToken<ArrayList<String>>(){}.getType());
            Integer index = 0;
            // Cleared first, so the chapters of a new module replace the old ones and are not
            // added to them.
            HumanBody.this.chapters.clear();
            HumanBody.this.chapterList.clear();
            for (String chapt : chapts){
                String[] pieces = chapt.split(":::::");
                String cid = (pieces.length > 0 ? pieces[0] : ""),
                        title = (pieces.length > 1 ? pieces[1] : ""),
                        details = (pieces.length > 2 ? pieces[2] : "");
                HKChapter thisChapter = new HKChapter(title,details,index);
                HumanBody.this.chapters.put(cid,thisChapter);
                HumanBody.this.chapterList.add(cid);
                index++;
            }
        }

        @android.webkit.JavascriptInterface
        public void debugMessage(String msg) { System.out.println("RECEIVED ENGINE MESSAGE: " + msg); }

        @android.webkit.JavascriptInterface
        public String getBundleID() {
            // Wraps the package name in single quotes, for example 'com.example.app', ready to use
            // as a JavaScript string literal.
            return "'" + mContext.getPackageName() + "'";
        }

        /**
         * Gson maps JSON strings to String and true/false to Boolean inside an Object map, which
         * is what the casts below expect. The title is also copied into HumanMind.moduleTitle.
         */
        @android.webkit.JavascriptInterface
        public void moduleInfo(String data) {
            Gson gson = new Gson();
            Map<String, Object> propMap = gson.fromJson(
                    data, new TypeToken<HashMap<String, Object>>(){}.getType());
            moduleTitle = (String) propMap.get("title");
            HumanMind.moduleTitle = moduleTitle;
            moduleDescription = (String) propMap.get("description");
            hasPlayPause = (Boolean) propMap.get("playPause");
            hasScrubber = (Boolean) propMap.get("scrubber");
            System.out.println("module info: " + hasPlayPause + " : " + hasScrubber);
        }

        /**
         * Passes the page's load event to the listener on the main looper.
         */
        @android.webkit.JavascriptInterface
        public void moduleLoaded() {
            Runnable task = new Runnable() {
                public void run() {
                    humanBodyInterface.onModuleLoaded();
                }
            };
            runHandler.postDelayed(task, 1);
        }

        /**
         * Passes the selection string on exactly as the page sent it.
         */
        @android.webkit.JavascriptInterface
        public void onObjectSelected(final String sel) {
            Runnable task = new Runnable() {
                public void run() {
                    humanBodyInterface.onObjectSelected(sel);
                }
            };
            runHandler.postDelayed(task, 1);
        }

        @android.webkit.JavascriptInterface
        public void returnImage(String base64) {
            // Drops everything up to and including the first comma of a data URL such as
            // data:image/png;base64,.... Without a comma, indexOf gives -1, so the whole string is
            // decoded.
            String encodedImage = base64.substring(base64.indexOf(",")+1);
            byte[] decodedImage = Base64.decode(encodedImage,Base64.DEFAULT);
            // decodeByteArray returns null for bytes it cannot decode, and that null reaches
            // onScreenshot.
            final Bitmap image = BitmapFactory.decodeByteArray(decodedImage,0,decodedImage.length);
            Runnable task = new Runnable() {
                public void run() {
                    humanBodyInterface.onScreenshot(image);
                }
            };
            // Delivered on the main looper 30 ms later, so the listener can update views.
            runHandler.postDelayed(task, 30);
        }

        @android.webkit.JavascriptInterface
        public void shareImage(String base64) {
            // Same prefix stripping as returnImage. A null bitmap fails in saveToInternalStorage,
            // and nothing is shared.
            String encodedImage = base64.substring(base64.indexOf(",")+1);
            byte[] decodedImage = Base64.decode(encodedImage,Base64.DEFAULT);
            final Bitmap image = BitmapFactory.decodeByteArray(decodedImage,0,decodedImage.length);
            Uri bmpUri = saveToInternalStorage(image);
            if (bmpUri == null) {
                return;
            }
            System.out.println("bitamp uri: " + bmpUri.toString());
            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the FileProvider URI, and
            // NEW_TASK is needed because mContext may not be an Activity.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            mContext.startActivity(Intent.createChooser(shareIntent, "Share"));
        }

        @android.webkit.JavascriptInterface
        public void timelineCompleted() {
            // Reset on the bridge thread at once, before the listener hears about it 30 ms later.
            currentTime = 0.0f;
            Runnable task = new Runnable() {
                public void run() {
                    humanBodyInterface.onAnimationComplete();
                }
            };
            runHandler.postDelayed(task, 30);
        }

        @android.webkit.JavascriptInterface
        public void timelineUpdate(String timeline) {
            Gson gson = new Gson();
            Map<String, Double> timeMap = gson.fromJson(
                    timeline, new TypeToken<HashMap<String, Double>>(){}.getType());
            // Only the time key is used, converted from Gson's Double to float.
            currentTime = timeMap.get("time").floatValue();
        }
    }

}
