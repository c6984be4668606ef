/*
 * One interval after start, posts a tick on its own looper thread. Each tick runs the clock and
 * then reposts itself, reading the interval again from the configuration every time, so a changed
 * interval applies from the tick that follows.
 */
package com.teltevik.analytics.flush;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.utils.LooperThreadWithHandler;
import com.teltevik.data.TeltevikPrivateConfig;

/**
 * Runs the flush clock on its own thread every analyticsFlushInterval, from one interval after
 * start until quit.
 */
public class FlushTimer extends LooperThreadWithHandler {

    private static final String TAG = "TeltevikFlushTimer";
    private final NonThrowingRunnable mClock;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The clock is a NonThrowingRunnable, so a failure inside it is caught and the repost
            // below still happens.
            mClock.run();
            handler().postDelayed(this, TeltevikPrivateConfig.getInstance().analyticsFlushInterval);
        }
    };

    public FlushTimer(NonThrowingRunnable clock) {
        super(TAG);
        mClock = clock;
    }

    @Override
    public void start() {
        super.start();
        // The first tick waits a full interval instead of running as soon as the timer starts.
        handler().postDelayed(mTick, TeltevikPrivateConfig.getInstance().analyticsFlushInterval);
    }
}
