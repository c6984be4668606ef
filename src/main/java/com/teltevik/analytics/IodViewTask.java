/*
 * Reports a view of one emoticons page off the main thread. The Google Analytics view is always
 * sent. A Teltevik screen event named IOD follows only when the screen-event verbosity ordinal is
 * at or below Info's.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

/**
 * Background task that reports a view of one page in the emoticons button. The Google Analytics
 * view name is built as "TeltevikEmoticonsButton--tab--family--page".
 */
class IodViewTask extends AsyncTask<Void, Void, Void> {

    private final String tabName;
    private final String familyName;
    private final int pageNumber;
    final IodViewRunnable owner;

    IodViewTask(IodViewRunnable owner, final String tabName, final String familyName, final int pageNumber) {
        this.owner = owner;
        this.tabName = tabName;
        this.familyName = familyName;
        this.pageNumber = pageNumber;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Example: tab "A", family "B", page 3 gives "TeltevikEmoticonsButton--A--B--3". A null
            // name appears as "null".
            String view = "TeltevikEmoticonsButton--" + tabName + "--" + familyName + "--" + pageNumber;
            GoogleAnalyticsReporter.reportView(view);
            if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal()) {
                EventProperties eventProperties = new EventProperties();
                eventProperties.put("tabName", tabName);
                // tabNumber and familyNumber receive the same name strings as tabName and
                // familyName, because no separate numbers are passed in.
                eventProperties.put("tabNumber", tabName);
                eventProperties.put("familyName", familyName);
                eventProperties.put("familyNumber", familyName);
                // pageNumber is stored as an int, while the other four fields hold strings.
                eventProperties.put("pageNumber", pageNumber);
                TeltevikAnalyticsReporter.screen("IOD", eventProperties);
            }

        } catch (Exception e) {
            // This catches failures from building the view, the config lookup or either reporter,
            // so the background thread never throws.
            Log.eToGaOnly(true, "AnalyticsReporter", "Caught exception while reporting an IOD view", e);
        }
        return null;
    }
}
