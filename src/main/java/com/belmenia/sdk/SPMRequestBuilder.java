/*
 * Turns placement activity into hit requests. Each build method packs its arguments into a JSON
 * object and wraps it in a PostHitRunnable tagged "click", "impression" or "pageview". The
 * caller's TrackHandler is adapted to a ResponseHandler on the way. The build methods return the
 * runnable without running it; only a notification tap runs its click at once, on the calling
 * thread.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the click, impression and pageview hits for recommended content (placements).
 */
public class SPMRequestBuilder implements NotificationTappedListener {

    /**
     * The hit carries "id" and "url"; uri must not be null, since toString is called on it before
     * the request exists.
     */
    public RequestRunnable buildClick(String id, URI uri, Carnival.TrackHandler handler) {
        Map<String, Object> hit = new HashMap<>();
        hit.put("id", id);
        hit.put("url", uri.toString());
        return new RequestRunnable.PostHitRunnable("click", new JSONObject(hit), toResponseHandler(handler));
    }

    public RequestRunnable buildImpression(String id, List<URI> uris, Carnival.TrackHandler handler) {
        List<String> urls = new ArrayList<>();
        // A null list still yields an empty "urls" array, so the hit always carries both keys.
        if (uris != null) {
            for (URI uri : uris) {
                urls.add(uri.toString());
            }
        }
        Map<String, Object> hit = new HashMap<>();
        hit.put("id", id);
        hit.put("urls", urls);
        return new RequestRunnable.PostHitRunnable("impression", new JSONObject(hit), toResponseHandler(handler));
    }

    public RequestRunnable buildPageview(URI location, List<String> ids, Carnival.TrackHandler handler) {
        Map<String, Object> hit = new HashMap<>();
        hit.put("url", location.toString());
        // A null list is sent as an empty "ids" array rather than leaving the key out.
        hit.put("ids", ids != null ? ids : new ArrayList<String>());
        return new RequestRunnable.PostHitRunnable("pageview", new JSONObject(hit), toResponseHandler(handler));
    }

    /** A push that promoted a placement ("spm_id" and "url" in its data) counts its tap as a click. */
    @Override
    public void onNotificationTapped(Context context, Bundle data) {
        String id = data.getString("spm_id");
        String url = data.getString("url");
        if (id != null && url != null) {
            // Built with no handler, so the result of this click reaches no one; run() works on
            // the thread that delivered the tap.
            buildClick(id, URI.create(url), null).run();
        }
    }

    /**
     * A null handler gives a null ResponseHandler. Otherwise success is forwarded without its
     * payload, and failure passes its Error on unchanged.
     */
    private static RequestRunnable.ResponseHandler<Void> toResponseHandler(final Carnival.TrackHandler handler) {
        if (handler == null) {
            return null;
        }
        return new RequestRunnable.ResponseHandler<Void>() {
            @Override
            public void onSuccess(int requestCode, Void object) {
                handler.onSuccess();
            }

            @Override
            public void onFailure(int requestCode, Error error) {
                handler.onFailure(error);
            }
        };
    }
}
