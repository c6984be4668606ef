package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Google Analytics SDK v2 Tracker (not served). Each hit it is given is kept as a
 * map of its parameters (with the session control and custom dimensions set before it) and can be
 * read with {@link #getHits()}; nothing is sent.
 */
public class Tracker {
    private final String mTrackingId;
    private final Map<String, String> mDimensions = new HashMap<String, String>();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private boolean mStartSession;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public synchronized void setStartSession(boolean startSession) {
        mStartSession = startSession;
    }

    public synchronized void setCustomDimension(int index, String value) {
        mDimensions.put("cd" + index, value);
    }

    public void sendView(String appScreen) {
        send("appview", "screen", appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        send("event", "category", category, "action", action, "label", label, "value", String.valueOf(value));
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        send("timing", "category", category, "interval", String.valueOf(intervalInMilliseconds), "name", name, "label", label);
    }

    public void sendException(String description, boolean fatal) {
        send("exception", "description", description, "fatal", String.valueOf(fatal));
    }

    /** The hits given so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }

    private synchronized void send(String hitType, String... params) {
        Map<String, String> hit = new HashMap<String, String>(mDimensions);
        hit.put("tid", mTrackingId);
        hit.put("t", hitType);
        if (mStartSession) {
            hit.put("sc", "start");
            mStartSession = false;
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            hit.put(params[i], params[i + 1]);
        }
        mHits.add(hit);
    }
}
