/*
 * Tracks one statistics event in Teltevik off the main thread when the analytics-event verbosity
 * ordinal is at or below Info's. Any failure is logged and not thrown.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

class StatisticsTask extends AsyncTask<Void, Void, Void> {

    private final EventProperties props;
    private final String action;
    final StatisticsRunnable owner;

    StatisticsTask(StatisticsRunnable owner, EventProperties props, String action) {
        this.owner = owner;
        this.props = props;
        this.action = action;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if(TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal()) {
                // Both puts write into the caller's EventProperties itself, so that object keeps
                // category and action after the task runs.
                props.put("category", "Statistics");
                props.put("action", action);
                TeltevikAnalyticsReporter.track(props);
            }
        } catch (Exception e) {
            // Catching here stops a failed report from escaping doInBackground on the background
            // thread.
            Log.eToGaOnly(true, "AnalyticsReporter", "Caught exception while reporting statistics. Action: " + action, e);
        }
        return null;
    }
}
