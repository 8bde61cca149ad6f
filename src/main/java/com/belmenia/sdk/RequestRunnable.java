/*
 * Defines the request pipeline for the messaging service. Each nested subclass builds its body in
 * execute(), calls the shared request() helper and turns the JSON answer into a result. run() then
 * routes that result, or any exception, to the optional ResponseHandler. Paths under a device
 * start with devicePath(), which registers the device on first use and stores its id so later
 * requests reuse it; this relies on the executor running one request at a time. Answers that carry
 * a device go through Device.update, and answers with an unread count go through readUnreadCount.
 */
package com.belmenia.sdk;

import android.location.Location;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the messaging service, run on the SDK's executor. The result goes to the
 * response handler with the HTTP status as the request code (0 when no answer came).
 */
public abstract class RequestRunnable<T> implements Runnable {

    /**
     * May be null; run() and fail() then only log.
     */
    private ResponseHandler<T> mResponseHandler;

    RequestRunnable(ResponseHandler<T> responseHandler) {
        mResponseHandler = responseHandler;
    }

    public ResponseHandler<T> getResponseHandler() {
        return mResponseHandler;
    }

    public void setResponseHandler(ResponseHandler<T> responseHandler) {
        mResponseHandler = responseHandler;
    }

    /** Sends the request and reads the answer. */
    abstract T execute() throws IOException, JSONException;

    @Override
    public void run() {
        T result;
        try {
            // RequestException extends IOException, so it must be caught first to keep its HTTP
            // status; in the second clause it would be reported as 0.
            result = execute();
        } catch (RequestException e) {
            fail(e.mStatus, e);
            return;
        } catch (IOException | JSONException | RuntimeException e) {
            fail(0, e);
            return;
        }
        if (mResponseHandler != null) {
            // Success is always reported as 200, whatever status below 400 the service actually
            // sent.
            mResponseHandler.onSuccess(200, result);
        }
    }

    private void fail(int status, Exception e) {
        // Failures are logged whether or not a handler is set.
        Carnival.getLogger().e("Carnival", getClass().getSimpleName() + " failed: " + e.getMessage());
        if (mResponseHandler != null) {
            // The Error wraps the exception and its message. The status is the HTTP code for an
            // error answer, and 0 for timeouts, bad JSON or other failures.
            mResponseHandler.onFailure(status, new Error(e.getMessage(), e));
        }
    }

    /**
     * Applies to both connecting and reading, so a stalled request waits at most about 15 s per
     * phase before failing with status 0.
     */
    private static final int TIMEOUT_MS = 15000;

    /** Sends a request to a path under the service's base URL and returns the JSON answer. */
    static JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
        // The path is appended to the base URL, so "devices/abc/messages" becomes the server root
        // followed by "/carnival/devices/abc/messages".
        HttpURLConnection connection = (HttpURLConnection) new URL(Global.getBaseURL() + path).openConnection();
        try {
            // A service that never answers must not hold up the requests queued behind this one.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            // Every request carries the app key header; requests with a body also send it as UTF-8
            // JSON.
            connection.setRequestProperty("X-App-Key", Carnival.getInstance().getAppKey());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For statuses of 400 and up the body is in the error stream, which may be null;
            // read() turns null into an empty string.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = read(in);
            if (status >= 400) {
                // The exception message keeps the method, path, status and body, as in "GET
                // devices/abc: 404 not found", and fail() logs it.
                throw new RequestException(status, method + " " + path + ": " + status + " " + text);
            }
            // An empty body, as with a 204, becomes an empty object, so callers that only need
            // success do not fail on parsing.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // Runs in finally, so the connection is released on success and on an exception alike.
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream in 4 KB chunks, closes it and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /** The path of this device's resources, registering the device first if it has no id yet. */
    static String devicePath() throws IOException, JSONException {
        // Reads the stored id; each new Device reloads it from preferences.
        String id = new Device().getDeviceId();
        if (id == null) {
            // Registration sends the full device JSON. Device.update then stores the returned id,
            // so the next call to devicePath skips this branch.
            JSONObject body = new DeviceJSONBuilder(new Device()).addAll().toJson();
            id = Device.update(request("POST", "devices", body)).getDeviceId();
        }
        return "devices/" + id;
    }

    /**
     * PUTs the changes to this device and caches the answer as the current Device.
     */
    static Device putDevice(JSONObject changes) throws IOException, JSONException {
        return Device.update(request("PUT", devicePath(), changes));
    }

    /**
     * Only answers that contain unread_count touch the stored count; other answers leave it as it
     * was.
     */
    static void readUnreadCount(JSONObject answer) {
        if (answer.has("unread_count")) {
            Message.setUnreadMessageCount(answer.optInt("unread_count"));
        }
    }

    static String encode(String part) throws IOException {
        // Form encoding: "a b/c" becomes "a+b%2Fc", which keeps each id a single path segment.
        return URLEncoder.encode(part, "UTF-8");
    }

    public interface ResponseHandler<T> {
        void onSuccess(int requestCode, T object);

        void onFailure(int requestCode, Error error);
    }

    /**
     * Carries the HTTP status of an answer of 400 or more, so run() can report it.
     */
    static class RequestException extends IOException {
        final int mStatus;

        RequestException(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    static class ClearDeviceRunnable extends RequestRunnable<Device> {
        private final int mClearCodes;

        ClearDeviceRunnable(int clearCodes, ResponseHandler<Device> handler) {
            super(handler);
            mClearCodes = clearCodes;
        }

        @Override
        Device execute() throws IOException, JSONException {
            // The clear codes are sent as one integer, and the answer is read as the updated
            // device.
            return Device.update(request("POST", devicePath() + "/clear", new JSONObject().put("codes", mClearCodes)));
        }
    }

    static class GetDeviceRunnable extends RequestRunnable<Device> {
        GetDeviceRunnable(ResponseHandler<Device> handler) {
            super(handler);
        }

        @Override
        Device execute() throws IOException, JSONException {
            return Device.update(request("GET", devicePath(), null));
        }
    }

    static class GetMessagesRunnable extends RequestRunnable<List<Message>> {
        GetMessagesRunnable(ResponseHandler<List<Message>> handler) {
            super(handler);
        }

        @Override
        List<Message> execute() throws IOException, JSONException {
            JSONObject answer = request("GET", devicePath() + "/messages", null);
            // A missing messages array throws JSONException, reported with status 0. A message
            // without an id fails the whole list the same way.
            JSONArray array = answer.getJSONArray("messages");
            List<Message> messages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                messages.add(Message.fromJson(array.getJSONObject(i)));
            }
            // Runs only after every message has parsed, so a failed parse leaves the count as it
            // was.
            readUnreadCount(answer);
            return messages;
        }
    }

    static class GetMessageRunnable extends RequestRunnable<Message> {
        private final String mMessageId;

        GetMessageRunnable(String messageId, ResponseHandler<Message> handler) {
            super(handler);
            mMessageId = messageId;
        }

        @Override
        Message execute() throws IOException, JSONException {
            return Message.fromJson(request("GET", devicePath() + "/messages/" + encode(String.valueOf(mMessageId)), null));
        }
    }

    static class DeleteMessageRunnable extends RequestRunnable<Void> {
        private final String mMessageId;

        DeleteMessageRunnable(String messageId, ResponseHandler<Void> handler) {
            super(handler);
            mMessageId = messageId;
        }

        @Override
        Void execute() throws IOException, JSONException {
            // The delete answer is used only for its unread count.
            readUnreadCount(request("DELETE", devicePath() + "/messages/" + encode(mMessageId), null));
            return null;
        }
    }

    static class PostMessagesMarkAsReadRunnable extends RequestRunnable<Void> {
        private final List<Message> mMessages;

        PostMessagesMarkAsReadRunnable(List<Message> messages, ResponseHandler<Void> handler) {
            super(handler);
            mMessages = messages;
        }

        @Override
        Void execute() throws IOException, JSONException {
            JSONArray ids = new JSONArray();
            for (Message message : mMessages) {
                // Null entries are skipped; an empty or all-null list still sends a request with
                // an empty ids array.
                if (message != null) {
                    ids.put(message.getMessageID());
                }
            }
            readUnreadCount(request("POST", devicePath() + "/messages/read", new JSONObject().put("ids", ids)));
            return null;
        }
    }

    static class GetUnreadCountRunnable extends RequestRunnable<Integer> {
        GetUnreadCountRunnable(ResponseHandler<Integer> handler) {
            super(handler);
        }

        @Override
        Integer execute() throws IOException, JSONException {
            JSONObject answer = request("GET", devicePath() + "/unread_count", null);
            readUnreadCount(answer);
            // getInt throws when the key is missing, which readUnreadCount has already skipped, so
            // the call then fails with status 0.
            return answer.getInt("unread_count");
        }
    }

    static class GetVarsRunnable extends RequestRunnable<JSONObject> {
        GetVarsRunnable(ResponseHandler<JSONObject> handler) {
            super(handler);
        }

        @Override
        JSONObject execute() throws IOException, JSONException {
            return request("GET", devicePath() + "/vars", null);
        }
    }

    static class SetVarsRunnable extends RequestRunnable<Void> {
        private final JSONObject mVars;

        SetVarsRunnable(JSONObject vars, ResponseHandler<Void> handler) {
            super(handler);
            mVars = vars;
        }

        @Override
        Void execute() throws IOException, JSONException {
            request("PUT", devicePath() + "/vars", mVars);
            return null;
        }
    }

    static class GetRecommendationsRunnable extends RequestRunnable<ArrayList<ContentItem>> {
        private final String mId;

        GetRecommendationsRunnable(String id, ResponseHandler<ArrayList<ContentItem>> handler) {
            super(handler);
            mId = id;
        }

        @Override
        ArrayList<ContentItem> execute() throws IOException, JSONException {
            // The recommendations path sits directly under the base URL, not under the device, so
            // this request never registers a device.
            JSONArray array = request("GET", "recommendations/" + encode(mId), null).getJSONArray("items");
            ArrayList<ContentItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                items.add(new ContentItem(array.getJSONObject(i)));
            }
            return items;
        }
    }

    /** Records the click on an e-mail link: the link's path is requested from the service. */
    static class FollowSailthruLinkRunnable extends RequestRunnable<Void> {
        private final Uri mUri;

        FollowSailthruLinkRunnable(Uri uri, ResponseHandler<Void> handler) {
            super(handler);
            mUri = uri;
        }

        @Override
        Void execute() throws IOException, JSONException {
            // substring(1) drops the leading slash, so a link path "/click/abc" is requested as
            // "click/abc" under the base URL.
            request("GET", mUri.getPath().substring(1), null);
            return null;
        }
    }

    static class PutAttributeMapOnDeviceRunnable extends RequestRunnable<Device> {
        private final AttributeMap mAttributes;

        PutAttributeMapOnDeviceRunnable(AttributeMap attributes, ResponseHandler<Device> handler) {
            super(handler);
            mAttributes = attributes;
        }

        @Override
        Device execute() throws IOException, JSONException {
            // The whole map goes as one nested attributes object in a single PUT.
            return putDevice(new JSONObject().put("attributes", mAttributes.toJson()));
        }
    }

    static class PutAttributesOnDeviceRunnable extends RequestRunnable<Device> {
        private final String mKey;
        private final Device.Attribute mAttribute;

        PutAttributesOnDeviceRunnable(String key, Device.Attribute attribute, ResponseHandler<Device> handler) {
            super(handler);
            mKey = key;
            mAttribute = attribute;
        }

        @Override
        Device execute() throws IOException, JSONException {
            // Same shape as the map form, with one key: {"attributes": {key: {"type": ...,
            // "value": ...}}}.
            return putDevice(new JSONObject().put("attributes", new JSONObject().put(mKey, mAttribute.toJson())));
        }
    }

    static class RemoveAttributeRunnable extends RequestRunnable<Void> {
        private final String mKey;

        RemoveAttributeRunnable(String key, ResponseHandler<Void> handler) {
            super(handler);
            mKey = key;
        }

        @Override
        Void execute() throws IOException, JSONException {
            // The answer is cached as the current device even though the caller gets no result.
            Device.update(request("DELETE", devicePath() + "/attributes/" + encode(mKey), null));
            return null;
        }
    }

    /** Uploads the push token; after a failure the caller retries with a growing delay. */
    static class RefreshFcmTokenRunnable extends RequestRunnable<Device> {
        /**
         * The failure count lives in this object, so a retry must reuse the same instance for the
         * delays to grow.
         */
        private static final int MAX_TRIES = 5;
        private final String mToken;
        private int mFailures;

        RefreshFcmTokenRunnable(String token) {
            // No handler: results are only logged, and the caller decides on retries through
            // nextBackOffMillis.
            super(null);
            mToken = token;
        }

        @Override
        Device execute() throws IOException, JSONException {
            return putDevice(new JSONObject().put("push_token", mToken));
        }

        /** 1 s, 2 s, 4 s, ... after each failure; -1 once MAX_TRIES have failed. */
        long nextBackOffMillis() {
            mFailures++;
            // Failures 1 to 4 give 1000, 2000, 4000 and 8000 ms; the fifth gives -1.
            return mFailures >= MAX_TRIES ? -1L : 1000L << (mFailures - 1);
        }
    }

    static class PutGeoIpEnabledRunnable extends RequestRunnable<Device> {
        private final boolean mEnabled;

        PutGeoIpEnabledRunnable(boolean enabled, ResponseHandler<Device> handler) {
            super(handler);
            mEnabled = enabled;
        }

        @Override
        Device execute() throws IOException, JSONException {
            return putDevice(new JSONObject().put("geo_ip_tracking", mEnabled));
        }
    }

    static class PutUserEmailRunnable extends RequestRunnable<Void> {
        private final String mEmail;

        PutUserEmailRunnable(String email, ResponseHandler<Void> handler) {
            super(handler);
            mEmail = email;
        }

        @Override
        Void execute() throws IOException, JSONException {
            // JSONObject drops a key put with a Java null, so JSONObject.NULL is used to send
            // "email": null rather than leave the key out.
            putDevice(new JSONObject().put("email", mEmail == null ? JSONObject.NULL : mEmail));
            return null;
        }
    }

    static class PutUserIdRunnable extends RequestRunnable<Void> {
        private final String mUserId;

        PutUserIdRunnable(String userId, ResponseHandler<Void> handler) {
            super(handler);
            mUserId = userId;
        }

        @Override
        Void execute() throws IOException, JSONException {
            // Uses the same explicit null as the email request, here for the user id.
            putDevice(new JSONObject().put("user_id", mUserId == null ? JSONObject.NULL : mUserId));
            return null;
        }
    }

    static class SetWrapperInfoRunnable extends RequestRunnable<Device> {
        private final String mPlatform;
        private final String mVersion;

        SetWrapperInfoRunnable(String platform, String version) {
            // Runs without a handler; failures are only logged.
            super(null);
            mPlatform = platform;
            mVersion = version;
        }

        @Override
        Device execute() throws IOException, JSONException {
            return putDevice(new JSONObject().put("wrapper",
                    new JSONObject().put("platform", mPlatform).put("version", mVersion)));
        }
    }

    static class PostLocationRunnable extends RequestRunnable<Device> {
        private final Location mLocation;

        PostLocationRunnable(Location location) {
            super(null);
            mLocation = location;
        }

        @Override
        Device execute() throws IOException, JSONException {
            // Only latitude and longitude are sent; the Location's accuracy and time are not.
            return putDevice(new JSONObject().put("location", new JSONObject()
                    .put("latitude", mLocation.getLatitude()).put("longitude", mLocation.getLongitude())));
        }
    }

    /** Uploads events the session tracker kept. */
    static class PostEventsRunnable extends RequestRunnable<Void> {
        private final JSONArray mEvents;

        PostEventsRunnable(JSONArray events, ResponseHandler<Void> handler) {
            super(handler);
            mEvents = events;
        }

        @Override
        Void execute() throws IOException, JSONException {
            // The events go out as one batch; on failure the handler is told, and nothing here
            // keeps them for another try.
            request("POST", devicePath() + "/events", new JSONObject().put("events", mEvents));
            return null;
        }
    }

    /** A click, impression or pageview hit built by the {@link SPMRequestBuilder}. */
    static class PostHitRunnable extends RequestRunnable<Void> {
        private final String mKind;
        private final JSONObject mHit;

        PostHitRunnable(String kind, JSONObject hit, ResponseHandler<Void> handler) {
            super(handler);
            mKind = kind;
            mHit = hit;
        }

        @Override
        Void execute() throws IOException, JSONException {
            // The device id is cut from the device path, which registers the device first if
            // needed. The hit object itself is changed, so running again overwrites the same key.
            mHit.put("device_id", devicePath().substring("devices/".length()));
            // Hits go to spm/<kind> directly under the base URL.
            request("POST", "spm/" + mKind, mHit);
            return null;
        }
    }
}
