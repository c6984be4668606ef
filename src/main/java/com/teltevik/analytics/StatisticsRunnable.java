/*
 * Holds the properties and action of one statistics event and starts a new StatisticsTask with
 * them on each run, because an AsyncTask runs only once.
 */
package com.teltevik.analytics;

import com.teltevik.analytics.models.EventProperties;

class StatisticsRunnable implements Runnable {

    private final EventProperties props;
    private final String action;

    StatisticsRunnable(EventProperties props, String action) {
        this.props = props;
        this.action = action;
    }

    @Override
    public void run() {
        new StatisticsTask(this, props, action).execute();
    }
}
