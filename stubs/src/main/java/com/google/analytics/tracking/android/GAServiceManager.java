package com.google.analytics.tracking.android;

/**
 * Stands in for the Google Analytics SDK v2 class of the same name (not served): keeps the dispatch
 * period and counts dispatch requests; there is no network, so a dispatch sends nothing.
 */
public class GAServiceManager {
    private static final GAServiceManager sInstance = new GAServiceManager();
    private int mDispatchPeriod;
    private int mDispatchCount;

    public static GAServiceManager getInstance() {
        return sInstance;
    }

    public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
        mDispatchPeriod = dispatchPeriodInSeconds;
    }

    public synchronized void dispatch() {
        mDispatchCount++;
    }
}
