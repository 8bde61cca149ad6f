/*
 * Serves the messaging SDK's device, message stream, event, vars, recommendation and hit routes
 * from maps held in memory by one synchronized handler. All of this state is lost when the process
 * ends, and no request is checked for an app key or token, unlike the hosted service. Device and
 * message ids come from one shared counter, so the first device is device-1 and the next message
 * is message-2.
 */
package com.qualadex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the messaging service behind the bundled SDK (com.belmenia.sdk), served under
 * /carnival/ and kept in memory: devices (user id, e-mail, attributes, vars, location, flags),
 * a message stream per device, stored events (impressions are events with a message id),
 * recommendations per id, and click/impression/pageview/link hits.
 *
 * Messages get into a stream by POST /carnival/messages (to every device, and to each device
 * registered later) or POST /carnival/devices/{id}/messages (one device); the JSON holds title,
 * text, type, image_url, content_url and attributes. POST /carnival/recommendations/{id} with
 * {"items": [...]} sets what GET returns for that id.
 */
public class MessagingService implements HttpHandler {

    private final Map<String, JSONObject> mDevices = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> mStreams = new HashMap<>();
    private final Map<String, JSONArray> mEvents = new HashMap<>();
    private final Map<String, JSONObject> mVars = new HashMap<>();
    private final List<JSONObject> mSentToAll = new ArrayList<>();
    private final Map<String, JSONArray> mRecommendations = new HashMap<>();
    private final JSONArray mHits = new JSONArray();
    private int mNextId;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/carnival/".length()).split("/");
        String body = StandInServer.readBody(exchange);
        try {
            JSONObject answer = route(exchange.getRequestMethod(), path, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            StandInServer.send(exchange, answer != null ? 200 : 404, answer != null ? answer.toString() : "{\"error\":\"not found\"}");
        } catch (JSONException e) {
            StandInServer.send(exchange, 400, JSONObject.quote(e.getMessage()));
        }
    }

    private JSONObject route(String method, String[] path, JSONObject in) throws JSONException {
        switch (path[0] + " " + method) {
            case "devices POST":
                return path.length == 1 ? register(in) : device(method, path, in);
            case "devices GET":
            case "devices PUT":
            case "devices DELETE":
                return path.length > 1 ? device(method, path, in) : null;
            case "messages POST":
                return postMessage(in);
            case "recommendations GET":
                return new JSONObject().put("items", mRecommendations.containsKey(path[1]) ? mRecommendations.get(path[1]) : new JSONArray());
            case "recommendations POST":
                mRecommendations.put(path[1], in.getJSONArray("items"));
                return in;
            case "spm POST":
                mHits.put(in.put("kind", path[1]));
                return new JSONObject();
            case "click GET":
                mHits.put(new JSONObject().put("kind", "link").put("path", String.join("/", path)));
                return new JSONObject();
            default:
                return null;
        }
    }

    private JSONObject register(JSONObject in) throws JSONException {
        String id = "device-" + (++mNextId);
        in.put("id", id);
        in.put("attributes", new JSONObject());
        mDevices.put(id, in);
        mStreams.put(id, new ArrayList<JSONObject>());
        mEvents.put(id, new JSONArray());
        mVars.put(id, new JSONObject());
        for (JSONObject message : mSentToAll) {
            mStreams.get(id).add(new JSONObject(message.toString()));
        }
        return in;
    }

    private JSONObject device(String method, String[] path, JSONObject in) throws JSONException {
        String id = path[1];
        JSONObject device = mDevices.get(id);
        if (device == null) {
            return null;
        }
        List<JSONObject> stream = mStreams.get(id);
        String what = path.length > 2 ? path[2] : "";
        switch (what + " " + method) {
            case " GET":
                return device;
            case " PUT":
                // Changed fields replace the stored ones (null removes one); attributes merge.
                for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.equals("attributes")) {
                        JSONObject attributes = in.getJSONObject(key);
                        for (Iterator<String> names = attributes.keys(); names.hasNext(); ) {
                            String name = names.next();
                            device.getJSONObject("attributes").put(name, attributes.get(name));
                        }
                    } else if (in.isNull(key)) {
                        device.remove(key);
                    } else {
                        device.put(key, in.get(key));
                    }
                }
                return device;
            case "clear POST":
                int codes = in.getInt("codes");
                if ((codes & 1) != 0) {
                    device.put("attributes", new JSONObject());
                }
                if ((codes & 2) != 0) {
                    stream.clear();
                }
                if ((codes & 4) != 0) {
                    mEvents.put(id, new JSONArray());
                }
                return device;
            case "attributes DELETE":
                device.getJSONObject("attributes").remove(path[3]);
                return device;
            case "vars GET":
                return mVars.get(id);
            case "vars PUT":
                mVars.put(id, in);
                return in;
            case "events POST":
                JSONArray events = in.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    mEvents.get(id).put(events.get(i));
                }
                return new JSONObject();
            case "unread_count GET":
                return unreadCount(stream);
            case "messages GET":
                if (path.length == 3) {
                    return unreadCount(stream).put("messages", new JSONArray(stream));
                }
                return find(stream, path[3]);
            case "messages POST":
                if (path.length == 3) {
                    JSONObject message = newMessage(in);
                    stream.add(message);
                    return message;
                } else if (path[3].equals("read")) {
                    JSONArray ids = in.getJSONArray("ids");
                    for (int i = 0; i < ids.length(); i++) {
                        JSONObject message = find(stream, ids.getString(i));
                        if (message != null) {
                            message.put("read", true);
                        }
                    }
                    return unreadCount(stream);
                }
                return null;
            case "messages DELETE":
                JSONObject message = path.length > 3 ? find(stream, path[3]) : null;
                return message != null && stream.remove(message) ? unreadCount(stream) : null;
            default:
                return null;
        }
    }

    /** Puts a message in every device's stream, and in the stream of each device registered later. */
    public synchronized JSONObject postMessage(JSONObject in) throws JSONException {
        JSONObject message = newMessage(in);
        mSentToAll.add(message);
        for (List<JSONObject> stream : mStreams.values()) {
            stream.add(new JSONObject(message.toString()));
        }
        return message;
    }

    /** The device as stored, with its events and vars. */
    public synchronized JSONObject getDevice(String id) throws JSONException {
        return new JSONObject(mDevices.get(id).toString()).put("events", mEvents.get(id)).put("vars", mVars.get(id));
    }

    private JSONObject newMessage(JSONObject in) throws JSONException {
        JSONObject message = new JSONObject(in.toString());
        message.put("id", "message-" + (++mNextId));
        message.put("read", false);
        if (!message.has("created_at")) {
            message.put("created_at", System.currentTimeMillis());
        }
        return message;
    }

    private static JSONObject find(List<JSONObject> stream, String id) {
        for (JSONObject message : stream) {
            if (id.equals(message.optString("id"))) {
                return message;
            }
        }
        return null;
    }

    private static JSONObject unreadCount(List<JSONObject> stream) throws JSONException {
        int unread = 0;
        for (JSONObject message : stream) {
            if (!message.optBoolean("read")) {
                unread++;
            }
        }
        return new JSONObject().put("unread_count", unread);
    }
}
