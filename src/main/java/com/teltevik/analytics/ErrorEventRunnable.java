package com.teltevik.analytics;

import com.teltevik.data.TeltevikConfiguration;

/**
 * Holds the arguments of one error report until it runs. Setting toGaOnly keeps the report away
 * from Teltevik and Airbreak.
 */
class ErrorEventRunnable implements Runnable {

    private final String message;
    private final boolean toGaOnly;
    private final TeltevikConfiguration.Verbosity severity;
    private final Throwable error;
    private final String tag;

    ErrorEventRunnable(final String message, final boolean toGaOnly, final TeltevikConfiguration.Verbosity severity, final Throwable error, final String tag) {
        this.message = message;
        this.toGaOnly = toGaOnly;
        this.severity = severity;
        this.error = error;
        this.tag = tag;
    }


    @Override
    public void run() {

        // Each run builds a new task because an AsyncTask cannot execute twice.
        new ErrorEventTask(this, message, toGaOnly, severity, error, tag).execute();
    }
}
