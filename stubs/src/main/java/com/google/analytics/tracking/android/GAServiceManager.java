package com.google.analytics.tracking.android;

/**
 * Stands in for the Google Analytics SDK v2 class of the same name (not served): keeps the dispatch
 * period; a dispatch sends nothing, the hits stay in their Tracker.
 */
public class GAServiceManager {
    private static final GAServiceManager sInstance = new GAServiceManager();
    private int mDispatchPeriod;

    public static GAServiceManager getInstance() {
        return sInstance;
    }

    public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
        mDispatchPeriod = dispatchPeriodInSeconds;
    }

    /**
     * Sends nothing, unlike the SDK, which dispatches queued hits.
     */
    public void dispatch() {
    }
}
