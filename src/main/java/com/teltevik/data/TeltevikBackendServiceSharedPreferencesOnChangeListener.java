/*
 * Reacts to every change in the shared preferences it is registered on by reading the stored
 * config, keywords and assets version strings and comparing each with the version currently loaded
 * in memory. When the loaded config or keywords version is lower than the stored one, it posts a
 * parse task for that file to the main looper through its handler; an older assets version is only
 * logged. Each comparison is guarded separately, so a malformed version string skips just that
 * check.
 */
package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;

class TeltevikBackendServiceSharedPreferencesOnChangeListener
implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "TeltevikBackendServiceSharedPreferencesOnChangeListener";
    private Handler mHandler;
    private Context mContext;
    
    public TeltevikBackendServiceSharedPreferencesOnChangeListener(Context context) {
    	// Tasks posted through this handler run on the main thread, whichever thread delivered the
    	// preference callback.
    	mHandler = new Handler(context.getMainLooper());
    	mContext = context;
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The changed key is not used to choose the work: every change re-reads all versions, so
		// any write, such as the periodic sync timestamp, triggers a full check.
		try {
			String assetsVersionString = sharedPreferences.getString("com.teltevik.ASSETS_VERSION", "0.0");
			String keywordsVersionString = sharedPreferences.getString("com.teltevik.KEYWORDS_VERSION", "0.0");
			String configVersionString = sharedPreferences.getString("com.teltevik.CONFIG_VERSION", "0.0");
			Boolean updateRequired = sharedPreferences.getBoolean("com.teltevik.UPDATE_REQUIRED", false);
			
			Log.i(TAG, String.format(
					"onSharedPreferenceChanged called on Key: %s. Assets version is: %s , Keywords version is: %s, Config version is: %s and update required is: %b", 
					key, assetsVersionString, keywordsVersionString, configVersionString, updateRequired));
			
			TeltevikPrivateConfig teltevikPrivateConfig = TeltevikPrivateConfig.getInstance();
			
			VersionComparisonResult vcr = null;
			try {
				// For example, an in-memory config version 1.2 against a stored 1.3 yields -1 and
				// schedules a reparse; equal or higher versions do nothing.
				vcr = Utils.compareVersionStrings(teltevikPrivateConfig.version, configVersionString);
			} catch (IllegalArgumentException e) {
				Log.e(true, TAG, "Error parsing config version: " + configVersionString, e);
			}

			// -1 means the current version is lower than the stored one
			if (vcr != null && vcr.result == -1) {
				Log.i(TAG, "detected lower version of config in current config: " + teltevikPrivateConfig.version + ". Scheduling task to parse the new file");
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							ParseConfigFileTask task = new ParseConfigFileTask();
							task.execute();
						} catch (Exception e) {
							Log.e(true, TAG, "Caught an Exception in the shared perfs callback", e);
						}
					}
				});
			}
			
			ITeltevikDataParser parser = TeltevikPhraseReplacementData.getDataParser();
			
			// Reset so that a parse failure below cannot reuse the config comparison's result.
			vcr = null;
			try {
				vcr = Utils.compareVersionStrings(parser.getKeywordsVersion(), keywordsVersionString);
			} catch (IllegalArgumentException e) {
				Log.e(true, TAG, "Error parsing keywords version: " + keywordsVersionString, e);
			}

			if (vcr != null && vcr.result == -1) {
				Log.i(TAG, "detected lower version of keywords in parser: " + parser.getKeywordsVersion() + 
						". Scheduling task to parse the new file");
				// Fetched here and captured as final so the posted runnable uses this instance.
				final TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(mContext);
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							ParseKeywordsFileTask task = new ParseKeywordsFileTask(storageManager, true);
							task.execute();
						} catch (Exception e) {
							Log.e(true, TAG, "Caught an Exception in the shared perfs callback", e);
						}
					}
				});
			}
			
			vcr = null;
			try {
				vcr = Utils.compareVersionStrings(parser.getAssetsVersion(), assetsVersionString);
			} catch (IllegalArgumentException e) {
				Log.e(true, TAG, "Error parsing assets version: " + assetsVersionString, e);
			}

			if (vcr != null && vcr.result == -1) {
				Log.i(TAG, "detected lower version of assets: " + parser.getAssetsVersion());
			}
		} catch (Exception e) {
			Log.e(true, TAG, "Caught an Exception in the shared perfs callback", e);
		}
	}
}
