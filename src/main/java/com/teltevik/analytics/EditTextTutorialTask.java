/*
 * Sends one edit text tutorial report off the main thread and branches on the action. An opened
 * action always reports a Google Analytics view named by the tutorial number, plus a Teltevik
 * screen event when screen-event verbosity allows. Every other action becomes a Teltevik tracked
 * event when analytics-event verbosity allows. Both Teltevik payloads carry the message id, a
 * fixed category and, when a phrase is given, its name and the part to replace.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Phrase;

import java.util.UUID;

class EditTextTutorialTask extends AsyncTask<Void, Void, Void> {

    private final AnalyticsReporter.EditTextTutorialAction action;
    private final int tutorialNumber;
    private final UUID messageId;
    private final Phrase phrase;
    final EditTextTutorialRunnable owner;

    EditTextTutorialTask(EditTextTutorialRunnable owner, final AnalyticsReporter.EditTextTutorialAction action,
                         final int tutorialNumber, final UUID messageId, final Phrase phrase) {
        this.owner = owner;
        this.action = action;
        this.tutorialNumber = tutorialNumber;
        this.messageId = messageId;
        this.phrase = phrase;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            EventProperties eventProperties = new EventProperties();
            if (action == AnalyticsReporter.EditTextTutorialAction.opened) {
                // Example: tutorial number 2 gives the Google Analytics view "Tutorial number: 2".
                GoogleAnalyticsReporter.reportView("Tutorial number: " + tutorialNumber);
                // The Teltevik screen event is gated by screenEventsVerbosity, but the Google
                // Analytics view above is always reported. A lower ordinal means more verbose, so
                // this check passes only when the configured level is Info or more verbose.
                if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal()) {
                    eventProperties.put("msgid", messageId);
                    eventProperties.put("category", "EditText Tutorial");
                    // A null phrase only leaves out the two phrase fields, and the event is still
                    // sent.
                    if (phrase != null) {
                        eventProperties.put("phraseName", phrase.getName());
                        eventProperties.put("partToReplace", phrase.getPartToReplace());
                    }
                    TeltevikAnalyticsReporter.screen("Edit text tutorial", eventProperties);
                }
            } else if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal()) {
                eventProperties.put("action", AnalyticsReporter.PhrasesEventAction.sent.toString());
                eventProperties.put("msgid", messageId);
                eventProperties.put("category", "EditText Tutorial");
                if (phrase != null) {
                    eventProperties.put("phraseName", phrase.getName());
                    eventProperties.put("partToReplace", phrase.getPartToReplace());
                }
                TeltevikAnalyticsReporter.track(eventProperties);
            }
        } catch (Exception e) {
            // Failures from the configuration lookup or from either reporter end here and are
            // logged through eToGaOnly, so doInBackground returns null without throwing.
            Log.eToGaOnly(true, "AnalyticsReporter", "Caught exception while reporting an edit text tutorial event. Action: " + action, e);
        }
        return null;
    }
}
