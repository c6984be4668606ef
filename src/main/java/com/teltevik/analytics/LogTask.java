/*
 * Sends one log entry to Teltevik off the main thread when the analytics-event verbosity ordinal
 * is at or below Info's. Any failure is logged and not thrown.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

class LogTask extends AsyncTask<Void, Void, Void> {
    private final EventProperties props;
    private final String action;
    final LogRunnable owner;

    LogTask(LogRunnable owner, EventProperties props, String action) {
        this.owner = owner;
        this.props = props;
        this.action = action;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal()) {
                // These puts change the caller's own EventProperties object, not a copy.
                props.put("category", "Statistics");
                props.put("action", action);
                // Apart from its error text, this differs from StatisticsTask only in calling
                // trackLog instead of track.
                TeltevikAnalyticsReporter.trackLog(props);
            }
        } catch (Exception e) {
            Log.eToGaOnly(true, "AnalyticsReporter", "Caught exception while reporting Log. Action: " + action, e);
        }
        return null;
    }
}
