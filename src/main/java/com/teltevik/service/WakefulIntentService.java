/*
 * Base for services that do their work while holding one partial wake lock shared by the whole
 * process: a reference is taken before the service is started and released in onHandleIntent after
 * doWakefulWork returns or throws. It also builds the sync intents and the PendingIntent the
 * repeating alarm broadcasts to AlarmReceiver.
 */
package com.teltevik.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.teltevik.Log;
import com.teltevik.data.TeltevikStatics;

abstract public class WakefulIntentService extends IntentService {
	private static final String TAG = "WakefulIntentService";
    
	/**
	 * One reference-counted lock for all subclasses, created lazily by the synchronized getLock.
	 */
	private volatile static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService(String name) {
		super(name);
		// Together with returning START_REDELIVER_INTENT, asks the system to deliver the intent
		// again if the process dies before the work finishes.
		setIntentRedelivery(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			PowerManager.WakeLock lock = getLock(this.getApplicationContext());

			// The lock is reference counted, so each acquire needs a matching release. A
			// redelivered intent has no reference from a sender, so it always acquires.
			if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
				lock.acquire();
			}
		} catch (Exception e) {
			Log.e(true, TAG, "Caught Exception in onStartCommand", e);
		}

		super.onStartCommand(intent, flags, startId);

		return(START_REDELIVER_INTENT);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			TeltevikStatics.init(getApplicationContext(), true);
		} catch (Exception e) {
			Log.e(true, TAG, "Error creating service", e);
		}
	}

	@Override
	final protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		}catch(Exception e){
			Log.e(true, TAG, "Error handling intent", e);
		} finally {
			// Releases the reference taken for this intent, whether the work returned or threw.
			PowerManager.WakeLock lock = getLock(this.getApplicationContext());

			if (lock.isHeld()) {
				lock.release();
			}
		}
	}

	abstract protected void doWakefulWork(Intent intent);

	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);				
			lockStatic.setReferenceCounted(true);
		}

		return(lockStatic);
	}

	public static void sendWakefulWork(Context ctxt, Intent i) {
		// Takes a reference for this intent, so the device stays awake until onHandleIntent
		// releases it after the work is done.
		getLock(ctxt.getApplicationContext()).acquire();
		try {
			ctxt.startService(i);
		} catch (RuntimeException e) {
			PowerManager.WakeLock lock = getLock(ctxt.getApplicationContext());
			if (lock.isHeld()) {
				lock.release();
			}
			throw e;
		}
	}

	public static void sendWakefulWork(Context ctxt, Class<?> classToStart, boolean isFromAlarm) {
		Log.i(TAG, "Starting request. From alarm=" + isFromAlarm);
		Intent i = new Intent(ctxt, classToStart);
		// Alarm requests carry no action; any other request gets SYNC_WITH_SERVER so doWakefulWork
		// can tell them apart.
		if(!isFromAlarm){
			i.setAction("com.teltevik.SYNC_WITH_SERVER");
		}

		sendWakefulWork(ctxt, i);
	}

	public static void scheduleAlarms(AlarmListener listener, Context ctxt) {
		AlarmManager mgr = (AlarmManager)ctxt.getSystemService(ALARM_SERVICE);
		Intent i = new Intent(ctxt, AlarmReceiver.class);
		// Request code 0 and flags 0 give the same PendingIntent on each call, so AlarmManager
		// replaces the earlier repeating alarm instead of adding another.
		PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i, 0);
		Log.i(TAG, "Scheduling alarm");
		listener.scheduleAlarms(mgr, pi, ctxt);
	}
}
