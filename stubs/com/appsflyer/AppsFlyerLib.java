package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the AppsFlyer attribution SDK (4.x API). Nothing is sent: tracked events are kept in
 * memory with the currency code in force. Once tracking has started, each activity resumed with a
 * deep link it has not seen (an intent with data) is attributed: a resolver
 * ({@link DeepLinkResolver}) reads the link and hands the result to the bundled
 * {@link AppsFlyerLibDeeplinkListener}, which merges it into a new attribution map for that link,
 * stores it through {@link #saveToPreferences} and passes it on through
 * {@link #notifyAppOpenAttribution} to the conversion listener.
 */
public class AppsFlyerLib {

    private static final String PREFERENCES = "appsflyer-data";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    static AppsFlyerConversionListener conversionDataListener;

    private final List<Event> mEvents = new ArrayList<>();
    // Intents already attributed, so a resumed activity is not attributed twice.
    private final Map<Intent, Boolean> mHandledIntents = new WeakHashMap<>();
    private String mCurrencyCode;
    private WeakReference<Application> mTracked = new WeakReference<>(null);

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionDataListener = listener;
        return this;
    }

    /** Starts watching activities for deep links. */
    public synchronized void startTracking(Application application) {
        if (mTracked.get() == application) {
            return;
        }
        mTracked = new WeakReference<>(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                attributeDeepLink(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public synchronized void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        mEvents.add(new Event(eventName, eventValues, mCurrencyCode));
    }

    public synchronized List<Event> getTrackedEvents() {
        return new ArrayList<>(mEvents);
    }

    private void attributeDeepLink(Activity activity) {
        Intent intent = activity.getIntent();
        Uri link = intent == null ? null : intent.getData();
        if (link == null || mHandledIntents.containsKey(intent)) {
            return;
        }
        mHandledIntents.put(intent, Boolean.TRUE);
        Context context = activity.getApplicationContext();
        new DeepLinkResolver(link, new AppsFlyerLibDeeplinkListener(this, new HashMap<String, String>(), new WeakReference<>(context))).run();
    }

    /** Stores a value in the SDK's preferences. */
    static void saveToPreferences(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Passes the attribution of an app open on to the conversion listener, if there is one. */
    static void notifyAppOpenAttribution(Map<String, String> attribution) {
        if (conversionDataListener != null) {
            conversionDataListener.onAppOpenAttribution(attribution);
        }
    }

    /** One tracked event as kept. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;
        public final String currencyCode;

        Event(String name, Map<String, Object> values, String currencyCode) {
            this.name = name;
            this.values = values == null ? null : new HashMap<>(values);
            this.currencyCode = currencyCode;
        }
    }
}
