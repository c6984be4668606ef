/*
 * Receives analytics events and error payloads through intents, stores them via a database worker
 * thread, and uploads them through a flush thread to two channels: the events server and the error
 * handler. A timer runs a clock runnable that flushes while either table holds rows and stops the
 * service after enough consecutive empty checks. Flushes are also started by an explicit flush
 * intent and whenever an enqueue leaves the row count at or above a configured maximum. onCreate
 * wires the shared database, threads and batch factory and starts them; onDestroy quits them and
 * then closes the database.
 */
package com.teltevik.analytics.service;

import android.content.Intent;

import com.teltevik.Log;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.db.IPayloadDatabaseLayer;
import com.teltevik.analytics.db.PayloadDatabase;
import com.teltevik.analytics.db.PayloadDatabaseThread;
import com.teltevik.analytics.flush.FlushThread;
import com.teltevik.analytics.flush.FlushTimer;
import com.teltevik.analytics.info.InfoManager;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.Batch;
import com.teltevik.analytics.request.BasicRequester;
import com.teltevik.analytics.stats.AnalyticsStatistics;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

public class TeltevikAnalyticsService extends ContinuosIntentService {

    /**
     * Intent actions accepted by onHandleIntent; they are matched case-insensitively, so "enqueue"
     * works as well.
     */
    public static final String ACTION_ENQUEUE = "Enqueue";
    public static final String ACTION_ENQUEUE_ERROR = "Enqueue_Error";
    public static final String ACTION_FLUSH = "Flush";
    public static final String SERIALIZED_EVENT_KEY = "event";

    private static final String TAG = "TeltevikAnalyticsService";

    private PayloadDatabaseThread mDatabaseLayer;
    private FlushThread mFlushLayer;
    private FlushTimer mFlushTimer;


    private AnalyticsStatistics mStatistics;

    /**
     * Set only after every component is built in onCreate; if already true, onCreate returns
     * before building a second set of threads. Cleared in onDestroy.
     */
    private boolean mInitialized;
    private InfoManager mInfoManager;

    private PayloadDatabase mDatabase;


    private FlushThread.BatchFactory mBatchFactory;
    /**
     * Volatile because flush callbacks write these and flush() reads them; each flag marks a
     * running flush on one channel, and its start time lets a stuck flush be replaced after
     * flushTimeout.
     */
    private volatile boolean mIsFlushingToTeltevikServer;

    private volatile long mFlushingToTeltevikServerStartTime;
    private volatile long mFlushingToErrorHandlerStartTime;

    private volatile boolean mIsFlushingErrorHandler;

    /**
     * Periodically flushes, and stops the service after too many checks in a row found no events
     */
    private NonThrowingRunnable mFlushClock;


    public TeltevikAnalyticsService() {
        this(TAG);
    }

    public TeltevikAnalyticsService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Asks that intents not be redelivered, so an event whose handling was interrupted is
        // dropped rather than handled again.
        setIntentRedelivery(false);
        try {
            TeltevikStatics.init(getApplicationContext(), this, true);
            if (mInitialized) {
                return;
            }


            mFlushClock = new NonThrowingRunnable(TAG, "flush runnable", "", true) {
                /**
                 * number of consecutive checks in which both the events and the errors tables were empty
                 */
                private int mNumberOfEmptyDbFlushes = 0;

                @Override
                public void innerRun() {
                    // Empty means both tables have no rows; any row resets the streak, so only an
                    // unbroken run of empty checks can stop the service.
                    if (mDatabase.getRowCount() == 0 && mDatabase.getErrorsRowCount() == 0) {
                        mNumberOfEmptyDbFlushes++;
                    } else {
                        mNumberOfEmptyDbFlushes = 0;
                    }

                    // Strictly greater than: with a configured value of 3, the service stops on
                    // the fourth consecutive empty check.
                    if (mNumberOfEmptyDbFlushes > TeltevikPrivateConfig.getInstance().emptyAnalyticsFlushIntervalsBeforeKillingService) {
                        Log.v(TAG, "Stopping Analytics Service due to lack of activity");
                        stopSelf();
                        return;
                    }

                    // Flushes only when rows were seen this tick; empty ticks below the limit do
                    // nothing.
                    if (mNumberOfEmptyDbFlushes == 0) {
                        Log.i(TAG, "Flushing in flush clock");
                        flush();
                    }
                }
            };
            // Builds each upload batch from the payloads the flush thread hands over and attaches
            // a device/app context; a JSON failure is logged and the batch is still returned
            // without that context.
            mBatchFactory = new FlushThread.BatchFactory() {
                @Override
                public Batch create(List<BasePayload> payloads) {
                    Batch batch = new Batch(payloads);
                    try {
                        batch.setContext(new com.teltevik.analytics.models.Context(mInfoManager.buildV3(TeltevikAnalyticsService.this)));
                    } catch (JSONException e) {
                        Log.eToGaOnly(true, TAG, "Caught Exception While creating batch context", e);
                    }
                    return batch;
                }
            };
            mIsFlushingToTeltevikServer = false;
            mIsFlushingErrorHandler = false;
            mStatistics = new AnalyticsStatistics();
            mInfoManager = new InfoManager();
            // The flush clock and batch factory above read these fields only when they run, which
            // is after this point because the threads are started last.
            mDatabase = PayloadDatabase.getInstance(this);
            BasicRequester requester = new BasicRequester(this);

            mDatabaseLayer = new PayloadDatabaseThread(mDatabase);
            mDatabaseLayer.start();


            // The flush thread reads payloads through the database thread rather than the database
            // directly, so it is built after that thread exists.
            mFlushLayer = new FlushThread(requester, mBatchFactory, mDatabaseLayer);


            mFlushTimer = new FlushTimer(mFlushClock);

            // Marked initialized before the timer and flush thread start, so work they trigger
            // sees a fully wired service. Any throwable below is logged instead of crashing the
            // service.
            mInitialized = true;

            mFlushTimer.start();
            mFlushLayer.start();
        } catch (Throwable e) {
            Log.eToGaOnly(true, TAG, "Caught Exception While creating Analytics service", e);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops the timer first so the clock cannot start new flushes, then the worker
            // threads, and closes the database last because those threads use it.
            mFlushTimer.quit();
            mFlushLayer.quit();
            mDatabaseLayer.quit();
            mDatabase.close();
            mInitialized = false;
        } catch (Throwable ex) {
            Log.eToGaOnly(true, TAG, "Caught Exception while destroying the Analytics service", ex);
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            // Intents without an action are ignored silently; unknown actions are logged.
            if (action == null) {
                return;
            }

            if (action.equalsIgnoreCase(ACTION_ENQUEUE)) {
                // Both enqueue actions carry their serialized payload under the same extra key.
                String jsonText = intent.getStringExtra(TeltevikAnalyticsService.SERIALIZED_EVENT_KEY);
                enqueue(jsonText);
            } else if (action.equalsIgnoreCase(ACTION_ENQUEUE_ERROR)) {
                String payload = intent.getStringExtra(TeltevikAnalyticsService.SERIALIZED_EVENT_KEY);
                enqueueErrorPayload(payload);
            } else if (action.equalsIgnoreCase(ACTION_FLUSH)) {
                Log.i(TAG, "Received request to flush, so flushing..");
                flush();
            } else {
                Log.e(true, TAG, "Unknown Action: " + intent.getAction());
            }
        } catch (Throwable ex) {
            Log.eToGaOnly(true, TAG, "Caught Exception in onHandleIntent", ex);
        }
    }

    /**
     * Counts the insert attempt and measures time from the request until the database thread calls
     * back, which includes time waiting in that thread's queue.
     */
    private void enqueue(String payload) {
        mStatistics.updateInsertAttempts(1);
        final long start = System.currentTimeMillis();
        mDatabaseLayer.enqueue(payload, new IPayloadDatabaseLayer.EnqueueCallback() {
            @Override
            public void onEnqueue(boolean success, long rowCount) {
                final long duration = System.currentTimeMillis() - start;
                mStatistics.updateInsertTime(duration);
                // With a maximum of 50, the insert that brings the table to 50 rows starts a
                // flush, as does each later insert while it stays at or above 50.
                if (rowCount >= TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush) {
                    Log.i(TAG, "Flushing because row count >= max defined. Count: " + rowCount + ". Max defined: " + TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush);
                    flush();
                }
            }
        });
    }

    /**
     * Same as enqueue but writes to the errors table; its threshold check uses the returned row
     * count and calls the same flush, which serves both channels.
     */
    private void enqueueErrorPayload(String payload) {
        mStatistics.updateInsertAttempts(1);
        final long start = System.currentTimeMillis();
        mDatabaseLayer.enqueueErrorPayload(payload, new IPayloadDatabaseLayer.EnqueueCallback() {
            @Override
            public void onEnqueue(boolean error, long rowCount) {
                final long duration = System.currentTimeMillis() - start;
                mStatistics.updateInsertTime(duration);
                if (rowCount >= TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush) {
                    Log.i(TAG, "Flushing to error handler because row count >= max defined. Count: " + rowCount + ". Max defined: " + TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush);
                    flush();
                }
            }
        });
    }

    /**
     * Synchronized so clock ticks, flush intents and enqueue callbacks cannot both pass a
     * channel's busy check and start duplicate flushes. Nothing is sent when the service utility
     * says a flush should not happen now.
     */
    private synchronized void flush() {
        if (!TeltevikServiceUtils.shouldPerformFlush(this)) {
            return;
        }

        // A running flush blocks a new one only within flushTimeout; with a timeout of 60000 ms
        // and a flush started 70000 ms ago, a warning is logged and a new flush replaces it.
        if (mIsFlushingToTeltevikServer && (System.currentTimeMillis() - mFlushingToTeltevikServerStartTime) < TeltevikPrivateConfig.getInstance().flushTimeout) {
            Log.v(TAG, "Not flushing to Teltevik server since a previous flush is already running");
        } else {
            if (mIsFlushingToTeltevikServer) {
                Log.w(true, TAG, "Previous flush took too long, so starting a new one: " + (System.currentTimeMillis() - mFlushingToTeltevikServerStartTime));
            }
            mIsFlushingToTeltevikServer = true;
            mFlushingToTeltevikServerStartTime = System.currentTimeMillis();
            mStatistics.updateFlushAttempts(1);
            final long start = System.currentTimeMillis();
            final CountDownLatch latch = new CountDownLatch(1);
            mFlushLayer.flushTeltevikEvents(new FlushThread.FlushCallback() {
                @Override
                public void onFlushCompleted(boolean success) {
                    // The busy flag is cleared before the success check, so a failed flush can be
                    // retried on the next trigger.
                    mIsFlushingToTeltevikServer = false;
                    latch.countDown();

                    if (success) {
                        long currentTimeMillis = System.currentTimeMillis();
                        TeltevikServiceUtils.setLastSuccessAnalyticsFlush(TeltevikAnalyticsService.this, currentTimeMillis);
                        final long duration = currentTimeMillis - start;
                        mStatistics.updateFlushTime(duration);
                        // Stops right after a successful flush only when both tables are empty,
                        // the error channel is idle and the empty-interval limit is 0; otherwise
                        // stopping is left to the clock.
                        if (mDatabase.getRowCount() == 0 && mDatabase.getErrorsRowCount() == 0 && !mIsFlushingErrorHandler && TeltevikPrivateConfig.getInstance().emptyAnalyticsFlushIntervalsBeforeKillingService == 0) {
                            Log.v(TAG, "Stopping Analytics Service after successful analytics flush");
                            stopSelf();
                        }
                    }
                }
            });

        }


        // Checked independently of the server channel above, so one flush call can start both
        // uploads, one of them, or neither.
        if (mIsFlushingErrorHandler && (System.currentTimeMillis() - mFlushingToErrorHandlerStartTime) < TeltevikPrivateConfig.getInstance().flushTimeout) {
            Log.v(TAG, "Not flushing to error handler since a previous flush is already running");
        } else {
            if (mIsFlushingErrorHandler) {
                Log.w(true, TAG, "Previous flush to error handler took too long, so starting a new one: " + (System.currentTimeMillis() - mFlushingToErrorHandlerStartTime));
            }
            mIsFlushingErrorHandler = true;
            mFlushingToErrorHandlerStartTime = System.currentTimeMillis();
            mStatistics.updateFlushAttempts(1);
            final long start = System.currentTimeMillis();
            final CountDownLatch latch = new CountDownLatch(1);
            mFlushLayer.flushErrorEvents(new FlushThread.FlushCallback() {
                @Override
                public void onFlushCompleted(boolean success) {
                    mIsFlushingErrorHandler = false;
                    latch.countDown();

                    if (success) {

                        final long duration = System.currentTimeMillis() - start;
                        mStatistics.updateFlushTime(duration);
                        // Mirrors the server-channel stop rule, requiring the server channel to be
                        // idle instead; this callback records no last-success time.
                        if (mDatabase.getRowCount() == 0 && mDatabase.getErrorsRowCount() == 0 && !mIsFlushingToTeltevikServer && TeltevikPrivateConfig.getInstance().emptyAnalyticsFlushIntervalsBeforeKillingService == 0) {
                            Log.v(TAG, "Stopping Analytics Service after successful error handler flush");
                            stopSelf();
                        }
                    }
                }
            });
        }


    }


}
