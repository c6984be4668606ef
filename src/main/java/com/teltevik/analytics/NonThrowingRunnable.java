package com.teltevik.analytics;

import com.teltevik.Log;

/**
 * A Runnable whose failure is logged and reported instead of reaching the thread it runs on. With
 * toGaOnly set, the failure is reported to Google Analytics only, so a failure inside the Teltevik
 * analytics does not feed new reports into it.
 */
public abstract class NonThrowingRunnable implements Runnable {

    private final String mTag;
    private final String mName;
    private final String mDetails;
    private final boolean mToGaOnly;

    public NonThrowingRunnable(String tag, String name, String details) {
        this(tag, name, details, false);
    }

    public NonThrowingRunnable(String tag, String name, String details, boolean toGaOnly) {
        mTag = tag;
        mName = name;
        mDetails = details;
        mToGaOnly = toGaOnly;
    }

    public abstract void innerRun();

    /**
     * run is final, so no subclass can skip the catch. Every Throwable is caught, Errors included,
     * and the thread goes on.
     */
    @Override
    public final void run() {
        try {
            innerRun();
        } catch (Throwable t) {
            String message = "Caught exception in " + mName + ". " + mDetails;
            if (mToGaOnly) {
                // Used by the analytics threads, so that their own failures do not create new
                // stored reports.
                Log.eToGaOnly(true, mTag, message, t);
            } else {
                Log.e(true, mTag, message, t);
            }
        }
    }
}
