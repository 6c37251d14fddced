/*
 * Holds one process-wide GoogleAnalytics instance and a set of Trackers keyed by tracker id, both
 * created on the first call to initializeGAUtils. The static set, sendScreenName and sendEvent
 * helpers either take a Tracker or fall back to the default tracker, which is the one made for the
 * id given at initialization. initializeGAUtils must run before any helper without a Tracker
 * argument, since until then getGAUtilsInstance returns null.
 */
package com.belvadex.library.ga;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Questa classe crea dei Tracker di Google Analytics.
 *
 * Create con il metodo initializeGAUtils(Context context, String trackerId)
 *
 */
public class GAUtils {

    /**
     * Istanza singleton, creata da initializeGAUtils.
     */
    private static GAUtils sGaUtils;

    /**
     * A LinkedHashMap keeps insertion order, so its first value is the tracker created in the
     * constructor; getDefaultTracker depends on this.
     */
    HashMap<String, Tracker> mTrackers = new LinkedHashMap<String, Tracker>();
    private GoogleAnalytics mGa;

    /**
     * Only the first call builds the singleton; a later call with another id creates nothing and
     * still returns the tracker for the first id.
     */
    public static Tracker initializeGAUtils(Context context, String trackerId) {
        if (sGaUtils == null) {
            sGaUtils = new GAUtils(context, trackerId);
        }

        return getGAUtilsInstance().getDefaultTracker();
    }

    public static GAUtils getGAUtilsInstance() {
        return sGaUtils;
    }

    public static GoogleAnalytics getGoogleAnalyticsInstance() {
        return getGAUtilsInstance().getGoogleAnalytics();
    }

    public static void set(String key, String value) {
        set(
                getGAUtilsInstance().getDefaultTracker(),
                key,
                value
        );
    }

    public static void set(Tracker tracker, String key, String value) {
        tracker.set(
                key,
                value
        );
    }

    public static void sendScreenName(String screenName) {
        sendScreenName(
                getGAUtilsInstance().getDefaultTracker(),
                screenName
        );
    }

    /**
     * With a null screenName the tracker's screen name is set to null, but no screen-view hit is
     * sent.
     */
    public static void sendScreenName(Tracker tracker, String screenName) {
        // Set screen name.
        tracker.setScreenName(screenName);

        // Send a screen view.
        if (screenName != null)
            tracker.send(
                    new HitBuilders.AppViewBuilder().build()
            );
    }

    public static void sendEvent(String category, String action, String label, Long value) {
        sendEvent(
                getGAUtilsInstance().getDefaultTracker(),
                category,
                action,
                label,
                value
        );
    }

    public static void sendEvent(Tracker tracker, String category, String action, String label, Long value) {
        // Build and send an Event.
        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build()
        );
    }

    private GAUtils(Context context, String trackerId) {
        mGa = GoogleAnalytics.getInstance(context.getApplicationContext()); // Application context.
        getTracker(trackerId); // init on creation
    }

    public GoogleAnalytics getGoogleAnalytics() {
        return mGa;
    }

    /**
     * Creates a tracker only for an id not seen before, and repeated ids return the same cached
     * Tracker. It is synchronized so that two threads cannot both create a tracker for one id.
     */
    public synchronized Tracker getTracker(String trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = mGa.newTracker(trackerId);
            mTrackers.put(trackerId, t);
        }

        return mTrackers.get(trackerId);
    }

    public synchronized Tracker getDefaultTracker() {
        // return the first tracker added.
        return mTrackers.size() > 0 ? (Tracker) mTrackers.values().toArray()[0] : null;
    }

}
