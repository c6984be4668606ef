package com.teltevik.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * Base IntentService that initializes the Teltevik statics on creation, redelivers unfinished work
 * and logs any error thrown while handling an intent.
 * Derived classes implement doWakefulWork instead of onHandleIntent.
 */
public abstract class WakefulIntentService extends IntentService {

    /**
     * Log tag for this class only. Shared by every derived service, so their messages appear under
     * this one tag.
     */
    private static final String TAG = "TeltevikWakefulIntentService";

    private static final String LOCK_NAME_STATIC = "com.teltevik.service.WakefulIntentService.Static";
    private static volatile PowerManager.WakeLock lockStatic = null;

    private static synchronized PowerManager.WakeLock getLock(final Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It fits in an int, and it sets
     * both the heartbeat period and the modulus for the time left until the next whole day since
     * install.
     */
    private static final int DAY = 24 * HOUR;

    /**
     * Create a new WakefulIntentService
     *
     * @param name - The name of this work action (useful for debugging purposes)
     */
    public WakefulIntentService(final String name) {
        super(name);
        // Makes IntentService return START_REDELIVER_INTENT itself, which onStartCommand also
        // forces below. A process killed mid-work gets its intent back.
        setIntentRedelivery(true);
    }

    /**
     * Called when an intent is sent to this service. We return START_REDELIVER_INTENT so that Android will redelivery work that was unfulfilled at the time of this service's demise.
     *
     * @param intent - The Intent to deliver
     * @param flags - common flags for all incoming work
     * @param startId - provides a unique identifier for this unit of work
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The super call queues the intent on the worker thread. Skipping it would mean
        // onHandleIntent never runs.
        PowerManager.WakeLock lock = getLock(getApplicationContext());
        if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            lock.acquire();
        }
        super.onStartCommand(intent, flags, startId);
        // Overrides whatever super returned, so redelivery holds even if setIntentRedelivery is
        // changed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Called when the service is created for the very first time. Will be called once, prior to any calls to doWakefulWork.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // A failure here is logged and swallowed, so the service still runs. doWakefulWork may
        // then run with statics that were never initialised.
        try {
        TeltevikStatics.init(getApplicationContext(), this, true);
        } catch (Throwable throwable) {
            Log.e(true, TAG, "Error creating service", throwable);
        }
    }

    /**
     * Invoked for all work that is sent to this service.
     * This method decorates doWakefulWork so that any error thrown by it is logged.
     *
     * @param intent - an Intent describing the requested work
     */
    @Override
    protected final void onHandleIntent(final Intent intent) {
        // The finally block releases the wake lock. All error handling lives in the inner catch.
        try {
            try {
                doWakefulWork(intent);
            } catch (Throwable throwable) {
                Log.e(true, TAG, "Error handling intent", throwable);
            }
        } finally {
            PowerManager.WakeLock lock = getLock(getApplicationContext());
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * Wakeful intent services must implement this method instead of onHandleIntent.
     *
     * @param intent
     */
    protected abstract void doWakefulWork(Intent intent);

    /**
     * Request the service to perform work. In practice this means calling startService with the given Intent.
     *
     * @param context - The Context.
     * @param intent - An intent describing the work to be performed
     */
    public static void sendWakefulWork(final Context context, final Intent intent) {
        getLock(context).acquire();
        context.startService(intent);
    }

    /**
     * Request the service to perform work. In practice this means calling startService with an Intent for the given service.
     *
     * @param context - The Context.
     * @param classService - the type of this service (used to build the Intent that triggers it)
     * @param fromAlarm - if false, the intent gets the sync with server action
     */
    public static void sendWakefulWork(final Context context, final Class<?> classService, final boolean fromAlarm) {
        Log.i(TAG, "Starting request. From alarm=" + fromAlarm);
        final Intent intent = new Intent(context, classService);
        // Alarm-driven starts keep a null action. Every other start is marked as a sync with the
        // server, so the handler can tell them apart.
        if(!fromAlarm) {
            intent.setAction(TeltevikServiceUtils.ACTION_SYNC_WITH_SERVER);
        }
        sendWakefulWork(context, intent);
    }

    /**
     * Schedule any alarms required by the IntentService. This triggers two alarms, one alarm that triggers an sync
     * operation at a fixed interval. The second alarm triggers a heart beat (app install time event)
     *
     * @param context - The Context we use to trigger event
     */
    public static void scheduleAlarms(AlarmListener alarmListener, final Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent syncIntent = new Intent(context, AlarmReceiver.class);
        // Request code 0 and no action. The heartbeat intent below differs only by its action,
        // which is what keeps the two PendingIntents apart.
        PendingIntent syncPendingIntent = PendingIntent.getBroadcast(context, 0, syncIntent, 0);

        Intent heartBeatIntent = new Intent(context, AlarmReceiver.class);
        heartBeatIntent.setAction("com.teltevik.heartbeat.action");

        PendingIntent heartBeatPendingIntent = PendingIntent.getBroadcast(context, 0, heartBeatIntent, 0);

        Log.i(TAG, "Scheduling alarms");

        long now = System.currentTimeMillis();
        long installTime = TeltevikServiceUtils.getAppInstallTime(context, now);
        long timeTillFullDay = DAY;
        // getAppInstallTime returns the passed-in now when no install time is stored, so equality
        // means "never stored". The heartbeat then uses the full DAY delay.
        if(installTime == now) {
            //No install time was stored yet, which means the app was probably just installed
            //So send the app install event
            AlarmReceiver.sendAppInstalledEvent(context, false);
        } else {
            //Adjust time until the next full day since install, so the heart beat alarm fires once a day.
            long currentDaysInstalled = now - installTime;
            // Time already spent in the current install day. For example, installed 50 hours ago:
            // 50h % 24h = 2h, so the alarm fires in 22h.
            long hoursInstalledOfCurrentDay = currentDaysInstalled % DAY;
            timeTillFullDay = DAY - hoursInstalledOfCurrentDay;

        }

        TeltevikAlarmListener teltevikAlarmListener = new TeltevikAlarmListener();
        // Starts one sync right away, not marked as from an alarm, before the repeating alarms are
        // set.
        teltevikAlarmListener.sendWakefulWork(context,false);

        // The sync alarm uses the configured interval both as its first delay and as its period.
        alarmListener.scheduleAlarms(
                alarmManager,
                syncPendingIntent,
                TeltevikPrivateConfig.getInstance().syncAlarmScheduleInterval,
                TeltevikPrivateConfig.getInstance().syncAlarmScheduleInterval,
                context,
                "check for updates from server"
        );
        // The heartbeat repeats every DAY, with the first firing lined up to the next whole day
        // since install.
        alarmListener.scheduleAlarms(
                alarmManager,
                heartBeatPendingIntent,
                DAY,
                timeTillFullDay,
                context,
                "send app install time event"
        );
    }
}
