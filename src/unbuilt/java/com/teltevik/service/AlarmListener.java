package com.teltevik.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Listener Interface for executing the work scheduled by the Teltevik service manager.
 *
 */
public interface AlarmListener {
	
	/**
	 * Schedules the alarms used by the Teltevik service.
	 *  
	 * @param am the Android Alarm Manager to be used for scheduling the alarms
	 * @param sender the PendingIntent for the action going to be fired when the alarm triggers
	 * @param nextUpdate when the alarm should be scheduled to trigger
	 * @param nextHeartbeatMinutes the minutes interval between heartbeat triggerings
	 * @param context An android context
	 * @param removedTreatment the removed treatment of the app
	 */
	public void scheduleAlarms(AlarmManager am, PendingIntent sender, long nextUpdate,
			long nextHeartbeatMinutes, Context context, String removedTreatment);

	/**
	 * Perform the scheduled work.
	 * @param context An android context
	 * @param scheduledAsAlarm true if the work in scheduled by the Teltevik scheduler, false if directly requested by the app
	 */
	public void sendWakefulWork(Context context, boolean scheduledAsAlarm);

}
