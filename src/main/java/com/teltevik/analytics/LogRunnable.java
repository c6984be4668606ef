/*
 * Holds the properties and action of one log entry and starts a new LogTask with them on each run,
 * because an AsyncTask runs only once.
 */
package com.teltevik.analytics;

import com.teltevik.analytics.models.EventProperties;

class LogRunnable implements Runnable {

    private final EventProperties props;
    private final String action;

    LogRunnable(EventProperties props, String action) {
        this.props = props;
        this.action = action;
    }

    @Override
    public void run() {
        new LogTask(this, props, action).execute();
    }
}
