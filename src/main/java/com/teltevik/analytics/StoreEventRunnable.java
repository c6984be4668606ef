/*
 * Holds every argument of one store event and, on each run, passes them unchanged to a new
 * StoreEventTask, because an AsyncTask executes only once. The action decides which fields are
 * used: opening the store sends the session, credits, unlock and source values, and other actions
 * also send sku, price, newCredits and amount.
 */
package com.teltevik.analytics;

class StoreEventRunnable implements Runnable {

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

    StoreEventRunnable(final AnalyticsReporter.StoreEventAction action, final boolean openedFollowingTryingToUnlockIcon, final String storeSessionId,
                       final int remainingCredits, final String iconTryingToUnlock, final String source, final String sku,
                       final String price, final int newCredits, final int amount) {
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
    public void run() {
        // The argument order must match StoreEventTask's constructor. Several neighbouring
        // parameters share a type, so a swapped pair would still compile.
        new StoreEventTask(this, action, openedFollowingTryingToUnlockIcon, storeSessionId, remainingCredits, iconTryingToUnlock,
                source, sku, price, newCredits, amount).execute();

    }
}
