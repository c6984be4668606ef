/*
 * Each flush round asks the database layer for rows. The database thread's callback posts the
 * sending back onto this thread, and a successful send deletes rows up to the last id read. The
 * deletion callback then starts the next round, so the loop continues until a read comes back
 * empty, which reports success, or a send fails, which reports failure. Events go out as one batch
 * body per round, while error reports go out as single payloads.
 */
package com.teltevik.analytics.flush;

import android.util.Pair;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.db.IPayloadDatabaseLayer;
import com.teltevik.analytics.db.IPayloadSerializer;
import com.teltevik.analytics.db.JsonPayloadSerializer;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.Batch;
import com.teltevik.analytics.request.IRequester;
import com.teltevik.analytics.utils.LooperThreadWithHandler;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the stored payloads from its own thread: events in batches to the analytics address, error
 * reports one by one to the error handling endpoint. Rows are removed only after the server took
 * them, so a failed send loses nothing; the flush stops at the first failure.
 */
public class FlushThread extends LooperThreadWithHandler {

    private static final String TAG = "TeltevikFlushThread";
    /**
     * Only event flushes use this limit; an error flush reads one row per round.
     */
    private static final int MAX_PAYLOADS_PER_BATCH = 50;

    public interface BatchFactory {
        Batch create(List<BasePayload> payloads);
    }

    public interface FlushCallback {
        void onFlushCompleted(boolean success);
    }

    private final IRequester mRequester;
    private final BatchFactory mBatchFactory;
    private final IPayloadDatabaseLayer mDatabaseLayer;
    private final IPayloadSerializer mSerializer = new JsonPayloadSerializer();

    public FlushThread(IRequester requester, BatchFactory batchFactory, IPayloadDatabaseLayer databaseLayer) {
        super(TAG);
        mRequester = requester;
        mBatchFactory = batchFactory;
        mDatabaseLayer = databaseLayer;
    }

    public void flushTeltevikEvents(FlushCallback callback) {
        flush(false, callback);
    }

    public void flushErrorEvents(FlushCallback callback) {
        flush(true, callback);
    }

    /** Asks the database layer for the next rows; their sending runs back on this thread. */
    private void flush(final boolean errors, final FlushCallback callback) {
        mDatabaseLayer.nextPayloads(errors, errors ? 1 : MAX_PAYLOADS_PER_BATCH, new IPayloadDatabaseLayer.PayloadCallback() {
            @Override
            public void onPayloads(final List<Pair<Long, String>> payloads) {
                // This hops from the database thread to this thread, so the network send never
                // blocks database access.
                handler().post(new NonThrowingRunnable(TAG, "flush", "errors: " + errors, true) {
                    @Override
                    public void innerRun() {
                        send(errors, payloads, callback);
                    }
                });
            }
        });
    }

    private void send(final boolean errors, List<Pair<Long, String>> payloads, final FlushCallback callback) {
        if (payloads.isEmpty()) {
            // An empty read ends the loop with success, including when the table was already empty
            // at the start.
            callback.onFlushCompleted(true);
            return;
        }
        boolean sent;
        try {
            TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
            if (errors) {
                // Only the payload text of the single row is sent; its id is kept for the
                // deletion.
                sent = mRequester.send(payloads.get(0).second, config.errorHandlingEndpoint, true);
            } else {
                List<BasePayload> list = new ArrayList<BasePayload>();
                for (Pair<Long, String> row : payloads) {
                    // Each stored row is parsed back into a BasePayload, the list is wrapped by
                    // the batch factory, and the batch is serialized as one JSON body.
                    list.add(mSerializer.deserialize(row.second));
                }
                sent = mRequester.sendAmazonS3(mSerializer.serialize(mBatchFactory.create(list)), config.analyticsS3Address);
            }
        } catch (RuntimeException e) {
            // The caller is told the flush failed before the exception is rethrown, so the
            // surrounding runnable can log it and report it to Google Analytics only.
            callback.onFlushCompleted(false);
            throw e;
        }
        if (!sent) {
            // The rows are not deleted, so the next flush sends them again.
            callback.onFlushCompleted(false);
            return;
        }
        // Rows arrive with the lowest ids first, so the last row holds the highest id; after
        // sending rows 12 to 61, every row up to 61 is deleted.
        mDatabaseLayer.removePayloads(errors, payloads.get(payloads.size() - 1).first, new IPayloadDatabaseLayer.RemoveCallback() {
            @Override
            public void onRemoved(int removed) {
                // The next round starts as a new posted task rather than a nested call, so a long
                // queue does not grow the stack.
                flush(errors, callback);
            }
        });
    }
}
