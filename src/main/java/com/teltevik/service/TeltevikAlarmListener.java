/*
 * Supplies the alarm timing and the service class that AlarmReceiver and WakefulIntentService rely
 * on; each method logs and swallows its own exceptions so a broadcast never fails because of them.
 */
package com.teltevik.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.teltevik.Log;

public class TeltevikAlarmListener implements AlarmListener {
	private static final String TAG = "TeltevikAlarmListener";

	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context) {
		try {
			Log.i(TAG, "Scheduling alarms to wake the process and perform check for updates from server");
			// The first alarm fires 7500 ms (7.5 seconds) from now on the elapsed-realtime clock,
			// waking the device if asleep, then repeats every 43,200,000 ms, which is 12 hours.
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()  + 7500, 43200000/*duration in millis*/, pi);
		} catch (Exception e) {
			Log.e(true, TAG, "Caught Exception in scheduleAlrams", e);
		}
	}

	@Override
	public void sendWakefulWork(Context ctxt, boolean isFromAlarm) {
		try {
			Log.i(TAG, "send worful work");
			// isFromAlarm is passed through unchanged; false makes the service intent carry the
			// SYNC_WITH_SERVER action.
			WakefulIntentService.sendWakefulWork(ctxt, TeltevikIntentService.class, isFromAlarm);
		} catch (Exception e) {
			Log.e(true, TAG, "Caught Exception in sendWakefulWork", e);
		}	
	}


}
