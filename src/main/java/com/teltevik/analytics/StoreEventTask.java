/*
 * Reports one credits-store event off the main thread. Opening the store always reports a Google
 * Analytics view, plus a Teltevik screen event when screen-event verbosity allows. Any other
 * action is tracked in Teltevik behind a two-part verbosity check. Both Teltevik payloads share
 * the session, credits, unlock and source fields, and tracked events add the purchase details.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;

import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

class StoreEventTask extends AsyncTask<Void, Void, Void> {

    private final AnalyticsReporter.StoreEventAction action;
    private final boolean openedFollowingTryingToUnlockIcon;
    private final String storeSessionId;
    private final int remainingCredits;
    private final String iconTryingToUnlock;
    private final String source;
    private final String sku;
    private final String price;
    private final int newCredits;
    private final int amount;
    final StoreEventRunnable owner;

    StoreEventTask(StoreEventRunnable owner, final AnalyticsReporter.StoreEventAction action, final boolean openedFollowingTryingToUnlockIcon, final String storeSessionId,
                   final int remainingCredits, final String iconTryingToUnlock, final String source, final String sku,
                   final String price, final int newCredits, final int amount) {
        this.owner = owner;
        this.action = action;
        this.openedFollowingTryingToUnlockIcon = openedFollowingTryingToUnlockIcon;
        this.storeSessionId = storeSessionId;
        this.remainingCredits = remainingCredits;
        this.iconTryingToUnlock = iconTryingToUnlock;
        this.source = source;
        this.sku = sku;
        this.price = price;
        this.newCredits = newCredits;
        this.amount = amount;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // One properties object serves both branches, and it is filled only when that branch's
            // verbosity check passes.
            EventProperties eventProperties = new EventProperties();
            // opening the store is reported as a screen view to both GA and Teltevik
            if (action == AnalyticsReporter.StoreEventAction.openedStore) {
                // When openedFollowingTryingToUnlockIcon is true, the view is "Teltevik Credits
                // Store  (following trying to unlock icon)", with two spaces. When it is false,
                // the view is "Teltevik Credits Store following click on store balance".
                GoogleAnalyticsReporter.reportView("Teltevik Credits Store " + (openedFollowingTryingToUnlockIcon ? " (following trying to unlock icon)" : "following click on store balance"));

                if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal()) {
                    eventProperties.put("storeSessionId", storeSessionId);
                    eventProperties.put("category", "Store");
                    eventProperties.put("remainingCredits", remainingCredits);
                    eventProperties.put("openedFollowingTryingToUnlockIcon", openedFollowingTryingToUnlockIcon);
                    eventProperties.put("iconTryingToUnlock", iconTryingToUnlock);
                    eventProperties.put("source", source);

                    TeltevikAnalyticsReporter.screen("Credits Store", eventProperties);
                }
            } else if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() <= TeltevikConfiguration.Verbosity.Billing.ordinal() &&
                    (action == AnalyticsReporter.StoreEventAction.creditsPurchased || TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal())) {

                // This branch runs when the analytics-event verbosity ordinal is at or below
                // Billing's, and either the action is creditsPurchased or the ordinal is also at
                // or below Info's. So creditsPurchased needs only the Billing check, while every
                // other action must pass both checks.
                eventProperties.put("action", action.toString());
                // The purchase fields are sent for every tracked action, with whatever values the
                // caller passed.
                eventProperties.put("sku", sku);
                eventProperties.put("price", price);
                eventProperties.put("newCredits", newCredits);
                eventProperties.put("amount", amount);
                eventProperties.put("storeSessionId", storeSessionId);
                eventProperties.put("category", "Store");
                eventProperties.put("remainingCredits", remainingCredits);
                eventProperties.put("openedFollowingTryingToUnlockIcon", openedFollowingTryingToUnlockIcon);
                eventProperties.put("iconTryingToUnlock", iconTryingToUnlock);
                eventProperties.put("source", source);


                // Tracked actions go through track, while opening the store goes through screen.
                // The payload here contains every field of the screen payload plus the purchase
                // fields.
                TeltevikAnalyticsReporter.track(eventProperties);
            }
        } catch (Exception e) {
            // Exceptions are logged only to Google Analytics, so a failing report does not set off
            // another Teltevik error report.
            Log.eToGaOnly(true, "AnalyticsReporter", "Caught exception while reporting a store event. Action: + " + action, e);
        }

        return null;
    }
}
