/*
 * Schedules the service's recurring alarms through WakefulIntentService using a new
 * TeltevikAlarmListener on each call, and catches any Exception from scheduling so it is logged
 * instead of reaching the caller.
 */
package com.teltevik.service.manager;

import android.content.Context;

import com.teltevik.Log;
import com.teltevik.service.TeltevikAlarmListener;
import com.teltevik.service.WakefulIntentService;

public class UpdateManager {
	private static final String TAG = "UpdateManager";


    public static void startUpdates(Context context) {

        try {
            Log.i(TAG, "Start updates called");
            WakefulIntentService.scheduleAlarms(new TeltevikAlarmListener(), context);
        } catch(Exception ex)  {
            Log.e(true, TAG, "Caught Exception in startUpdates", ex);
        }


    }

	
}
