/*
 * Broadcast receiver that dispatches on the intent action. A null action runs the wakeful work at
 * once, the heartbeat action reports that the app is still installed, and any other action
 * reschedules the alarms through WakefulIntentService. Statics are initialised before the dispatch
 * on every broadcast, and every Throwable is caught and logged, so onReceive never lets an error
 * escape.
 */
package com.teltevik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * BroadcastReceiver to be used for receiving scheduling intent actions from the 
 * Android alarm manager and delegates it to the WakefulIntentService
 *
 */
public class AlarmReceiver extends BroadcastReceiver {
    
    private static final String TAG = "TeltevikBroadcastReceiver";
    
    static final String TELTEVIK_HEARTBEAT_ACTION = "com.teltevik.heartbeat.action";


    @Override
    public void onReceive(Context context, Intent intent) {
        
        try {
        
            // Runs first on every broadcast, so each branch below works with initialised statics.
            TeltevikStatics.init(context.getApplicationContext(), context, true);
            
            AlarmListener alarmListener = new TeltevikAlarmListener();
            // Null is tested before equals, which would throw on a null action.
            if (null == intent.getAction()) {
                
                Log.i(TAG, "Broadcast received with null intent action - performing work in the service");
                alarmListener.sendWakefulWork(context, true);
            } else if (intent.getAction().equals(TELTEVIK_HEARTBEAT_ACTION)) {
                // Passes true so the log line carries the "Broadcast received" prefix.
                sendAppInstalledEvent(context, true);
            } else {
                Log.i(TAG, "Broadcast received with " + intent.getAction() + " intent action - schedueling alarms");
                WakefulIntentService.scheduleAlarms(alarmListener, context);
            }
        
        } catch (Throwable ex) {
            
            Log.e(true, TAG, "Caught Exception in onReceive", ex);
        }
    }

    /**
     * Package-visible; fromAlarm only changes the log prefix, not the work done.
     */
    static void sendAppInstalledEvent(Context context, boolean fromAlarm) {
        
        Log.i(TAG, (fromAlarm ? "Broadcast received" : "") + " with heartbeat intent action - sending app (still) installed event");
        long now = System.currentTimeMillis();
        long installTime = TeltevikServiceUtils.getAppInstallTime(context, now);
        // The report goes out before the install time is stored, so the first heartbeat reports
        // the install time and the current time as equal.
        AnalyticsReporter.reportAppStillInstalled(installTime, now);
        
        // No install time stored yet - store the current time
        if (installTime == now) {
            Log.i(TAG, "Setting app install time to be: " + now);
            TeltevikServiceUtils.setAppInstallTime(context, now);
        }
    }    
    
    
}
