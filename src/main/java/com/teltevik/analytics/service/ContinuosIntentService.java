package com.teltevik.analytics.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Like IntentService, handles the intents it is started with one by one on a worker thread, but
 * keeps running when the queue is empty: the subclass decides when to stop (stopSelf).
 */
public abstract class ContinuosIntentService extends Service {

    private final String mName;
    private HandlerThread mThread;
    private Handler mHandler;
    private boolean mRedelivery;

    public ContinuosIntentService(String name) {
        mName = name;
    }

    /** With true, an intent not yet handled when the process dies is delivered again. */
    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("ContinuosIntentService[" + mName + "]");
        mThread.start();
        // A Handler on the worker's looper, so posted intents run one at a time in arrival order.
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Nothing is posted to stop the service after the last intent. Only the subclass's
        // stopSelf ends it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent);
            }
        });
        // With START_NOT_STICKY, a killed process does not restart the service for intents still
        // pending.
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // quit drops intents still queued and not yet handled.
        mThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs on the worker thread, for each intent in the order they came. */
    protected abstract void onHandleIntent(Intent intent);
}
