/*
 * Captures the arguments of one edit text tutorial report and, each time it runs, starts a new
 * EditTextTutorialTask with them so the report is sent on an AsyncTask background thread.
 */
package com.teltevik.analytics;

import com.teltevik.data.Phrase;

import java.util.UUID;

class EditTextTutorialRunnable implements Runnable {
    private final AnalyticsReporter.EditTextTutorialAction action;
    private final int tutorialNumber;
    private final UUID messageId;
    private final Phrase phrase;

    EditTextTutorialRunnable(final AnalyticsReporter.EditTextTutorialAction action, final int tutorialNumber,
                             final UUID messageId, final Phrase phrase) {
        this.action = action;
        this.tutorialNumber = tutorialNumber;
        this.messageId = messageId;
        this.phrase = phrase;
    }

    @Override
    public void run() {
        // A fresh task is built on every run because one AsyncTask instance can be executed only
        // once.
        new EditTextTutorialTask(this, action, tutorialNumber, messageId, phrase).execute();
    }
}
