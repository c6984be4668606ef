package com.teltevik.analytics;

import android.os.AsyncTask;
import android.util.Log;

import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

/**
 * Background task that routes one error report to Google Analytics, the Teltevik server and
 * Airbreak. Each destination is chosen by its own flags and verbosity.
 */
class ErrorEventTask extends AsyncTask<Void, Void, Void> {

    private final String message;
    private final boolean toGaOnly;
    private final TeltevikConfiguration.Verbosity severity;
    private final Throwable error;
    private final String tag;
    final ErrorEventRunnable owner;

    ErrorEventTask(ErrorEventRunnable owner, final String message, final boolean toGaOnly, final TeltevikConfiguration.Verbosity severity,
                   final Throwable error, final String tag) {
        this.owner = owner;
        this.message = message;
        this.toGaOnly = toGaOnly;
        this.severity = severity;
        this.error = error;
        this.tag = tag;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Reporting still goes ahead after this warning. It is only logged to logcat.
            if (!AnalyticsReporter.isInitialized()) {
                    Log.e("AnalyticsReporter", "Report error event called before Teltevik was initialized!! Error: " + message);
            }
            // The event is sent only when the configured verbosity ordinal is at or below the
            // severity's ordinal. toGaOnly suppresses both Teltevik and Airbreak.
            boolean sendToTeltevik = !toGaOnly && TeltevikPrivateConfig.getInstance().sendErrorsToTeltevikServer
                    && TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() <= this.severity.ordinal();

            boolean sendToGoogleAnalytics = TeltevikPrivateConfig.getInstance().sendErrorsToGoogleAnalytics && TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() <= this.severity.ordinal();

            if (sendToTeltevik || sendToGoogleAnalytics) {
                // Empty strings stand in when there is no Throwable, so the Google Analytics text
                // is still well formed.
                String stackTrace = "";
                String exceptionMessage = "";
                if (error != null) {
                    stackTrace = com.teltevik.Log.getStackTraceString(error);
                    exceptionMessage = error.toString();
                }

                // first we try to send the data to google analytics
                if (sendToGoogleAnalytics) {
                    StringBuilder sb = new StringBuilder(message);
                    sb.append("\n\nException message: \n");
                    sb.append(exceptionMessage);
                    sb.append("\n\nStack trace: \n");
                    sb.append(stackTrace);

                    // The event value is always 0. The category is the severity name and the label
                    // holds the message, exception text and stack trace.
                    GoogleAnalyticsReporter.reportEvent(this.severity, severity.toString(), tag, sb.toString(), 0l);
                }

                // then try to send to Teltevik
                if (sendToTeltevik) {
                    EventProperties eventProperties = new EventProperties();
                    eventProperties.put("category", "Errors");
                    eventProperties.put("tag", tag);
                    eventProperties.put("msg", message);
                    // Unlike the Google Analytics text, the exception fields are left out entirely
                    // when no error was given.
                    if (error != null) {
                        eventProperties.put("exceptionMessage", exceptionMessage);
                        eventProperties.put("stackTrace", stackTrace);
                    }
                    TeltevikAnalyticsReporter.trackError(severity, eventProperties);
                }
            }
            // Airbreak is checked outside the send condition above, so it can be notified even
            // when Google Analytics and Teltevik are both off.
            if (!toGaOnly && TeltevikPrivateConfig.getInstance().airbreakVerbosity.ordinal() <= this.severity.ordinal()) {
                AirbreakReporter.notify(tag, message, error);
            }
        } catch (Exception ex) {
            // This goes to Google Analytics only, so a failure here does not queue another Teltevik
            // error event.
            com.teltevik.Log.eToGaOnly(true, "AnalyticsReporter", "Caught exception while reporting an Error event. Message: " + message, ex);
        }

        return null;

    }
}
