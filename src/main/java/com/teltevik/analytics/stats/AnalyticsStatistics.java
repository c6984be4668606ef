/*
 * Accumulates running totals for the analytics: payload counts per kind, plus insert and flush
 * attempts with their summed times. Each updater is synchronized on the instance, so calls from
 * several threads add up without losing counts.
 */
package com.teltevik.analytics.stats;

/**
 * Counts what the analytics did: payloads by kind, inserts and flushes with their total times.
 */
public class AnalyticsStatistics {

    private long mIdentifies, mTracks, mScreens, mTimings, mAliases;
    private long mInsertAttempts, mInsertTime, mFlushAttempts, mFlushTime;

    public synchronized void updateIdentifies(long count) {
        mIdentifies += count;
    }

    public synchronized void updateTracks(long count) {
        mTracks += count;
    }

    public synchronized void updateScreens(long count) {
        mScreens += count;
    }

    public synchronized void updateTiming(long count) {
        mTimings += count;
    }

    public synchronized void updateAlias(long count) {
        mAliases += count;
    }

    public synchronized void updateInsertAttempts(long count) {
        mInsertAttempts += count;
    }

    /**
     * Adds rather than sets: inserts of 12 and 30 ms leave 42 here, and dividing by
     * mInsertAttempts gives the average.
     */
    public synchronized void updateInsertTime(long millis) {
        mInsertTime += millis;
    }

    public synchronized void updateFlushAttempts(long count) {
        mFlushAttempts += count;
    }

    public synchronized void updateFlushTime(long millis) {
        mFlushTime += millis;
    }
}
