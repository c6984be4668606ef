package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.service.TeltevikAlarmListener;
import com.teltevik.service.utils.TeltevikServiceUtils;

public class TeltevikBackendClient {
	private static final String TAG = "Teltevik Backend Client";
	private static Context sContext;
	private static TeltevikBackendServiceSharedPreferencesOnChangeListener sListener;
	private static volatile long sLastBackendSyncRequest = 0;
	private static volatile long sLastBackendSyncThreadRunningCheck = 0;

	

	/**
	 * Registers a preferences listener on the shared preferences file; a second call registers
	 * another listener and only the newest one stays referenced here.
	 */
	public static void forceInit(Context context) {
		if (sListener != null){
			Log.w(true, TAG, "Calling init of TeltevikBackendClient more than once");
		}
		
		sContext = context;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		
		TeltevikBackendServiceSharedPreferencesOnChangeListener listener =
				new TeltevikBackendServiceSharedPreferencesOnChangeListener(context);
		preferences.registerOnSharedPreferenceChangeListener(listener);
		
		// Save a reference, so the listener will not be GC-ed
		sListener = listener;
	}
	
	
	/**
	 * The method will first check if enough time has passed since the last time
	 * sync was requested. If enough time has passed it will check if enough
	 * time has passed since the last time the alarm responsible for the sync
	 * has finished. If enough time has passed (from both perspectives) then 
	 * it activate the alarm so the sync will be performed.
	 */
	public static void requestSyncWithServerIfNecessary() {
		long now = System.currentTimeMillis();
		boolean keywordsDataMissing = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion().equalsIgnoreCase("0.0");
		
		// The interval gate is skipped when keywords version is "0.0", so missing keyword data
		// triggers a sync on every call.
		if ((now - sLastBackendSyncRequest > TeltevikPrivateConfig.getInstance().backendSyncRequestInterval) || (keywordsDataMissing)){
			Context applicationContext = sContext.getApplicationContext();
			long lastSuccessfulUpdate = TeltevikServiceUtils
					.getLastSuccessfulUpdate(applicationContext);
			
			// 43200000 ms = 12 hours
			if ((now - lastSuccessfulUpdate > 43200000L) || (keywordsDataMissing)){
				// A sync is not started while the service already runs, and
				// sLastBackendSyncRequest is then left unchanged so the next call checks again.
				if (!TeltevikServiceUtils.isServiceRunning(applicationContext)) {
					Log.i(TAG, "Requesting to perform sync with the Teltevik Backend Server because " +
								(keywordsDataMissing ? "keywords version is 0.0" : "its been too long since the last successful sync") + 
								" and the service is not currently running");
					// Whole hours by integer division, e.g. 30 hours and 59 minutes in ms gives
					// 30.
					long hoursSinceLastSync = (now - lastSuccessfulUpdate) / 3600000L;
					GoogleAnalyticsReporter
							.reportEvent(
									TeltevikConfiguration.Verbosity.Info,
									"Statistics",
									"Request backend sync",
									TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion(),
									hoursSinceLastSync);
					AnalyticsReporter.reportRequestBackendSync(now - lastSuccessfulUpdate);
					TeltevikAlarmListener refreshListener = new TeltevikAlarmListener();
					refreshListener.sendWakefulWork(applicationContext, false);

					// Set only after the alarm work was sent, so the request interval counts from
					// the last real request.
					sLastBackendSyncRequest = now;
				}
			}
		}
		
		// Every 5 minutes, check that the backend sync thread is running
		if (now - sLastBackendSyncThreadRunningCheck > 300000L) {
			TeltevikStatics.makeSureBackendSyncThreadIsRunning();
			sLastBackendSyncThreadRunningCheck = now;
		}
	}
}
