package com.teltevik.analytics.db;

import android.util.Pair;

import java.util.List;

/**
 * Asynchronous access to the stored payloads: the events table, or with errors set the error
 * reports table. Each callback runs on the database layer's thread.
 */
public interface IPayloadDatabaseLayer {

    interface EnqueueCallback {
        /** rowCount is the number of rows in the table after the insert. */
        void onEnqueue(boolean success, long rowCount);
    }

    interface PayloadCallback {
        /** The oldest rows, as (id, payload), oldest first; empty when there are none. */
        void onPayloads(List<Pair<Long, String>> payloads);
    }

    interface RemoveCallback {
        void onRemoved(int removed);
    }

    void enqueue(String payload, EnqueueCallback callback);

    void enqueueErrorPayload(String payload, EnqueueCallback callback);

    /**
     * For errors only the error reports table is read. maxCount bounds the rows, oldest first.
     */
    void nextPayloads(boolean errors, int maxCount, PayloadCallback callback);

    /** Removes the rows with an id up to and including maxId. */
    void removePayloads(boolean errors, long maxId, RemoveCallback callback);
}
