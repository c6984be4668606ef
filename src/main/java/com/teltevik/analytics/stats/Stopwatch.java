/*
 * Measures wall-clock milliseconds from construction or start() to end(), which logs the message
 * with the elapsed time; duration() is end minus start, so it is meaningful only after end().
 */
package com.teltevik.analytics.stats;

import com.teltevik.Log;

public class Stopwatch {

    private static final String TAG = "TeltevikAnalyticsStopwatch";
    private String msg;
    private long start;
    private long end;

    public Stopwatch(String msg) {
        this.msg = msg;
        start();
    }

    public void start() {
        this.start = System.currentTimeMillis();
    }

    public void end() {
        this.end = System.currentTimeMillis();
        Log.i(TAG, msg + " finished in : " + duration() + " milliseconds.");
    }

    public long duration() {
        return end - start;
    }
}
