package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Google Analytics SDK v2 class of the same name (not served): hands out one
 * {@link Tracker} per tracking id. Nothing is sent anywhere; each tracker keeps its hits.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private boolean mDebug;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Kept but never read; the SDK turns on debug logging.
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
