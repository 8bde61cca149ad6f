/*
 * Checks an API key against a remote service and sends usage messages to it, using HttpUtil
 * connections to HumanMind.BASE_URL + AUTH_PATH. authenticate posts a validate request on a new
 * thread, stores the result under AUTH_STATUS in the HumanPreferences store and then calls one of
 * two callbacks. sendInit builds an init message and hands it to sendAnalytic. sendAnalytic posts
 * it on its own thread or, when isConnected reports no active network, adds it to the
 * offlineAnalytics set in the default preferences.
 */
package com.pelrivo.humansdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

final class Authenticator {

    // On the root of the vendor's services (HumanMind.BASE_URL, from the server_root setting).
    private static final String AUTH_PATH = "ws/developer/apps/access/key";

    /**
     * Only this exact response code counts as authenticated; any other final value leads to the
     * error callback.
     */
    private static final int DEFAULT_STATUS_CODE = 200;
    private static final String DEFAULT_STATUS_MESSAGE = "verified";


    /**
     * Returns at once; the request and the chosen callback both run on a new background thread,
     * and the callback always receives an empty string.
     */
    public static void authenticate(final Context mContext, final String apiKey, final IHumanCallback.StringCallback completetion, final IHumanCallback.StringCallback errorCallback) {

        final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String domain = mContext.getPackageName();

        // The editor is shared with the background thread, and each commit writes synchronously
        // before the next step reads the preference.
        final SharedPreferences preferences = mContext.getSharedPreferences("HumanPreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        new Thread(new Runnable() {

            public void run() {

                // use shared pref to store the last authentication status
                if (!preferences.contains("AUTH_STATUS")) {
                    editor.putInt("AUTH_STATUS", 0);
                    editor.commit();
                }

                int auth = preferences.getInt("AUTH_STATUS", 0);

                // Stays 0 when the request throws before a response code is read, for example with
                // no network or a timeout (10 s read, 15 s connect).
                int status = 0;
                HttpURLConnection httpsURLConnection = null;
                try {
                    // Plain string concatenation, so the path joins correctly only if BASE_URL
                    // ends with a slash.
                    URL url = new URL(HumanMind.BASE_URL + AUTH_PATH);
                    httpsURLConnection = HttpUtil.Manager.getSecureConnection(url);

                    httpsURLConnection.setReadTimeout(10000);
                    httpsURLConnection.setConnectTimeout(15000);
                    httpsURLConnection.setRequestMethod("POST");
                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setDoOutput(true);

                    // apiKey and the package name go in without URL encoding; app_activity_data is
                    // last so the encoded JSON can be appended directly as its value.
                    String params = "platform=widget&app_activity=validate&source=mobilesdk_android&app_apikey="+apiKey+"&app_domain="+domain+"&app_activity_data=";

                    String devId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                    String manufacturer = Build.MANUFACTURER;
                    String model = Build.MODEL;
                    // Avoids repeating the maker: manufacturer "abc" with model "Z9" gives "abc
                    // Z9", while model "abc Z9" is kept as is; it is upper-cased below to "ABC
                    // Z9".
                    if (!model.startsWith(manufacturer)) {
                        model = manufacturer + " " + model;
                    }

                    String postJson = "{\"udid\":\""+devId+"\",\"device\":\""+model.toUpperCase()+"\",\"android\":\""+Integer.toString(Build.VERSION.SDK_INT)+"\"}";
                    // Encoding the JSON lets its quotes, braces and colons travel inside one form
                    // field, e.g. a quote becomes %22.
                    String postData = URLEncoder.encode(postJson, StandardCharsets.UTF_8.name());


                    OutputStream os = httpsURLConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                    writer.write(params + postData);
                    writer.flush();
                    writer.close();
                    os.close();

                    httpsURLConnection.connect();

                    // For a 4xx reply the getInputStream call below throws, but status is already
                    // set, so a code such as 404 survives the catch and is used in the decision
                    // below.
                    status = httpsURLConnection.getResponseCode();
                    InputStream in = httpsURLConnection.getInputStream();

                    BufferedReader inR = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = inR.readLine()) != null) {
                        response.append(line);
                    }

                    Log.d("BDH", "AUTH success code: "+status+" "+response.toString());

                } catch (Exception e) {
                    Log.d("BDH", "AUTH error: "+e+" status: "+status);
                } finally {
                    if (httpsURLConnection != null) {
                        httpsURLConnection.disconnect();
                    }
                }

                // Only a definite answer replaces the stored status: 200 or any 4xx is saved,
                // while 0 or a 5xx keeps the earlier value. Example: stored 200, then offline,
                // status 0, auth stays 200 and completion runs.
                if (status == DEFAULT_STATUS_CODE) {
                    editor.putInt("AUTH_STATUS", status);
                    editor.commit();
                    auth = status;
                } else if (status >= 400 && status <= 499) {
                    editor.putInt("AUTH_STATUS", status);
                    editor.commit();
                    auth = status;
                }

                if (auth == DEFAULT_STATUS_CODE) {
                    Log.i("BDH", "Success: SDK Authticate.");
                    completetion.onComplete("");
                } else {
                    Log.i("BDH", "Failed: SDK Authenticate.");
                    errorCallback.onComplete("");
                }
            }
        }).start();


    }




    /**
     * Joins pairs as key=value with "&" between them, encoding both sides as UTF-8; the first flag
     * keeps a leading "&" off. Example: ("a","b c"),("d","e") gives "a=b+c&d=e", and an empty list
     * gives "".
     */
    private static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }


    /**
     * Inner, non-static class, so an instance needs an enclosing Authenticator object.
     */
    public class ResponseError {
        public String message = "";
    }

    /**
     * The constructor creates error, so it starts non-null with an empty message and verified
     * false.
     */
    public class ResponseMessage {

        public boolean verified = false;
        public ResponseError error;

        public ResponseMessage() {
            error = new ResponseError();
        }
    }


    /**
     * getActiveNetworkInfo returns null when there is no default network, which yields false
     * rather than an exception.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Same check as isConnected, but also requires the active network to be of the Wi-Fi type.
     */
    public static boolean isConnectedWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }


    /**
     * The connectivity check runs on the caller's thread; only the send itself moves to a
     * background thread.
     */
    public static void sendAnalytic(final Context context, final String analyticMsg) {

        // quick connectivity check, store the message while offline
        if (!isConnected(context)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The set returned by getStringSet must not be modified, so it is copied first;
            // because it is a set, an identical message already waiting is stored only once.
            Set<String> set = new HashSet<String>(preferences.getStringSet("offlineAnalytics", new HashSet<String>()));
            set.add(analyticMsg);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet("offlineAnalytics", set);
            editor.commit();
            System.out.println("saving analytics message");
            // This method only adds to the offline set; it never sends stored messages itself.
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection httpsURLConnection = null;
                try {
                    URL url = new URL(HumanMind.BASE_URL + AUTH_PATH);
                    httpsURLConnection = HttpUtil.Manager.getSecureConnection(url);
                    // Unlike authenticate, this request declares the body as form data explicitly;
                    // analyticMsg is written as is, so callers must pass an already form-encoded
                    // string.
                    httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                    httpsURLConnection.setReadTimeout(10000);
                    httpsURLConnection.setConnectTimeout(15000);
                    httpsURLConnection.setRequestMethod("POST");
                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setDoOutput(true);

                    OutputStream os = httpsURLConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                    writer.write(analyticMsg);
                    writer.flush();
                    writer.close();
                    os.close();

                    httpsURLConnection.connect();

                    int status = httpsURLConnection.getResponseCode();

                    InputStream in = httpsURLConnection.getInputStream();

                    BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = inputStreamReader.readLine()) != null) {
                        response.append(line);
                    }

                    // The response is read to finish the exchange, but its text and status are not
                    // used, and any exception is swallowed, so the caller gets no result either
                    // way.
                    response.toString();

                } catch (Exception e) {
                    // failed to send analytics...
                } finally {
                    if (httpsURLConnection != null) {
                        httpsURLConnection.disconnect();
                    }
                }
            }

        }).start();
    }

    /**
     * Builds a form-encoded init message and delegates to sendAnalytic, so it is either posted on
     * a background thread or queued offline.
     */
    public static  void sendInit(Context context, String apiKey) {

        String domain = context.getPackageName();

        // The timestamp is in UTC; after encoding, the space becomes "+" and each colon becomes
        // %3A.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String dateStr = "";
        String devInfo = "";
        try {
            // If encoding fails, dateStr stays empty and event_timestamp is sent without a value.
            dateStr = URLEncoder.encode(sdf.format(new Date()), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            System.out.println("exception "+e);
        }
        String senderParams = "platform=widget&app_activity=init&source=mobilesdk_android&app_apikey="+apiKey+"&app_domain="+domain+"&event_timestamp="+dateStr+"&app_activity_data=";

        String devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }

        String postJson = "{\"udid\":\""+devId+"\",\"device\":\""+model.toUpperCase()+"\",\"android\":\""+Integer.toString(Build.VERSION.SDK_INT)+"\"}";

        try {
            devInfo = URLEncoder.encode(postJson, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            System.out.println("exception "+e);
            // Falls back to the raw JSON, which is then sent without form encoding.
            devInfo = postJson;
        }

        sendAnalytic(context, senderParams + devInfo);
    }

}
