/*
 * Implements the asynchronous payload layer by posting each call as a task to this looper thread's
 * handler. PayloadDatabase is therefore touched only from this thread, each task runs in the order
 * it was posted, and every callback runs on this thread. A task that throws is logged and reported
 * to Google Analytics only, and its callback is never called.
 */
package com.teltevik.analytics.db;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.utils.LooperThreadWithHandler;

/**
 * Runs every access to the payload database on one thread, in the order asked.
 */
public class PayloadDatabaseThread extends LooperThreadWithHandler implements IPayloadDatabaseLayer {

    private static final String TAG = "TeltevikPayloadDatabaseThread";
    private final PayloadDatabase mDatabase;

    public PayloadDatabaseThread(PayloadDatabase database) {
        super(TAG);
        mDatabase = database;
    }

    @Override
    public void enqueue(String payload, EnqueueCallback callback) {
        enqueue(false, payload, callback);
    }

    @Override
    public void enqueueErrorPayload(String payload, EnqueueCallback callback) {
        enqueue(true, payload, callback);
    }

    private void enqueue(final boolean error, final String payload, final EnqueueCallback callback) {
        // Reporting to Google Analytics only keeps a failure in the analytics database from
        // queuing new Teltevik error reports here.
        handler().post(new NonThrowingRunnable(TAG, "enqueue", "error: " + error, true) {
            @Override
            public void innerRun() {
                boolean success = mDatabase.addPayload(error, payload);
                // The count is taken after the insert on the same thread, so it includes this row
                // whenever the insert succeeded.
                long rowCount = error ? mDatabase.getErrorsRowCount() : mDatabase.getRowCount();
                // Only the enqueue callback may be null; the read and remove tasks call their
                // callbacks without checking.
                if (callback != null) {
                    callback.onEnqueue(success, rowCount);
                }
            }
        });
    }

    @Override
    public void nextPayloads(final boolean errors, final int maxCount, final PayloadCallback callback) {
        handler().post(new NonThrowingRunnable(TAG, "nextPayloads", "errors: " + errors, true) {
            @Override
            public void innerRun() {
                // The rows are read and handed over within one task, so no other database call can
                // run in between.
                callback.onPayloads(mDatabase.getPayloads(errors, maxCount));
            }
        });
    }

    @Override
    public void removePayloads(final boolean errors, final long maxId, final RemoveCallback callback) {
        handler().post(new NonThrowingRunnable(TAG, "removePayloads", "errors: " + errors, true) {
            @Override
            public void innerRun() {
                callback.onRemoved(mDatabase.removePayloads(errors, maxId));
            }
        });
    }
}
