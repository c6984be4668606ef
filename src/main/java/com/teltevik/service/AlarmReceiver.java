/*
 * Receives broadcasts and either starts the background update work or schedules the repeating
 * alarms, choosing by whether the intent has an action.
 */
package com.teltevik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltevik.Log;

public class AlarmReceiver extends BroadcastReceiver{

	private static final String TAG = "TeltevikBroadcastReceiver";


	@Override
	public void onReceive(Context ctxt, Intent intent) {
		try {
			AlarmListener listener = new TeltevikAlarmListener();
			// The alarm intent built by WakefulIntentService.scheduleAlarms carries no action, so
			// a null action means an alarm fired; any other broadcast reschedules the alarms
			// instead.
			if (intent.getAction() == null) {
				Log.i(TAG, "Broadcast received with null intent action - performing work in the service");
				listener.sendWakefulWork(ctxt, true);
			} else {
				Log.i(TAG, "Broadcast received with " + intent.getAction() + " intent action - schedueling alarms");
				WakefulIntentService.scheduleAlarms(listener, ctxt);
			}
		} catch (Exception e) {
			Log.e(true, TAG, "Caught Exception in onReceive", e);
		}
	}

}
