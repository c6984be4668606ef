/*
 * Holds the tab, family and page of one emoticons-button page view and, on each run, starts a new
 * IodViewTask with them, because an AsyncTask executes only once.
 */
package com.teltevik.analytics;

class IodViewRunnable implements Runnable {

    private final String tabName;
    private final String familyName;
    private final int pageNumber;

    IodViewRunnable(String tabName, String familyName, int pageNumber) {
        this.tabName = tabName;
        this.familyName = familyName;
        this.pageNumber = pageNumber;
    }

    @Override
    public void run() {
        new IodViewTask(this, tabName, familyName, pageNumber).execute();
    }
}
