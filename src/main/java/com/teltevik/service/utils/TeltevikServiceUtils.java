/*
 * Holds the service's shared constants: the SharedPreferences file and key names, storage
 * directories, retry counts, intervals and network timeouts. Its static helpers build endpoint
 * URLs from TeltevikPrivateConfig's base API URL, store flags and timestamps in one
 * SharedPreferences file, check whether TeltevikIntentService is running, and decide whether an
 * analytics flush may run now. The preference accessors are static synchronized, so within one
 * process a write and a read through them never interleave.
 */
package com.teltevik.service.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.teltevik.Utils;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.TeltevikIntentService;

/**
 * Constants and generic services
 */
public final class TeltevikServiceUtils {

    public final static String SDK_VERSION = "1.72";
	/**
	 * Every preference helper here opens this one file with Utils.getSharedPreferencesFlags(), so
	 * the same flags apply to each read and write.
	 */
	public final static String SHARED_PREFERENCES = "com.teltevik.SHARED_PREFERENCES";
	public final static String KEY_UPDATE_REQUIRED = "com.teltevik.UPDATE_REQUIRED";
	public final static String KEY_APP_ID = "com.teltevik.APP_ID";
    public final static String KEY_LOGS_VERBOSITY = "com.teltevik.LOGS_VERBOSITY";
    public static final String KEY_TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS = "com.teltevik.TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS";

	public static final String KEY_KEYWORDS_VERSION = "com.teltevik.KEYWORDS_VERSION";
	public static final String KEY_KEYWORDS_ETAG = "com.teltevik.KEYWORDS_ETAG";
	public static final String KEY_PARSED_KEYWORDS_VERSION = "com.teltevik.PARSED_KEYWORDS_VERSION";
	
	public static final String KEY_CONFIG_VERSION = "com.teltevik.CONFIG_VERSION";
	public static final String KEY_CONFIG_ETAG = "com.teltevik.CONFIG_ETAG";
	
	public static final String KEY_ASSETS_VERSION = "com.teltevik.ASSETS_VERSION";

	/**
	 * Stored timestamps are found by this exact string. Renaming it would make
	 * getLastSuccessfulUpdate return its default of 0.
	 */
	public static final String KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES = "com.teltevik.LAST_SUCCESSFUL_CHECK_FOR_UPDATES_UPDATES";

    public static final String KEY_BACKEND_SYNC = "com.teltevik.BACKEND_SYNC";

    public static final String KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE = "com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE";

	public final static String EMPTY_STRING = "";
	
	public final static String KEYWORDS_DIR = "/teltevik/keywords";
	public final static String KEYWORDS_FILE = "keywords";
	
	public final static String ASSETS_FILE = "assets";
	public final static String ASSETS_DIR = "/teltevik/assets";
    public final static String OLD_ASSETS_DIR = "/assets";
	
	public final static int THREAD_POOL_SIZE = 5;
	/**
	 * DownloadFileTask makes up to 10 attempts with 2,500 ms between them, so a download that
	 * never succeeds waits about 25 s in total.
	 */
	public final static int NUM_OF_DOWNLOAD_RETRIES = 10;
	public final static long INTERVAL_BETWEEN_DOWNLOAD_RETRY_MILLIS = 2500;
	
	public final static long INTERVAL_HALF_MINUTE = 30000;
	
	public final static long ASSETS_DOWNLOAD_TIMEOUT = 1800000; // Half an hour (30 minutes * 60 seconds * 1000 milliseconds)
	
	public final static String NO_CHANGE_JSON_RESPONSE_STRING = "304";
	
	/**
	 * AlarmManager.INTERVAL_HALF_DAY is twelve hours in milliseconds.
	 */
	public final static long ALARM_SCHEDULE_INTERVAL = AlarmManager.INTERVAL_HALF_DAY;

	final static String NON_EXISTANT_APP_ID = "not set!!";
	
	private static final String TAG = "TeltevikServiceUtils";
    /**
     * Private, so only the two analytics-flush helpers below read or write it.
     */
    private static final String KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH = "com.teltevik.LAST_SUCCESSFUL_ANALYTICS_FLUSH";

	public final static String ACTION_SYNC_WITH_SERVER = "com.teltevik.SYNC_WITH_SERVER";
	
	/**
	 * All three timeouts are in milliseconds. DownloadFileTask applies READ_TIMEOUT and
	 * CONNECTION_TIMEOUT as 15 s each to its URLConnection.
	 */
	public static final long CONNECTION_MANAGER_TIMEOUT = 15000;
	public static final int READ_TIMEOUT = 15000;
	public static final int CONNECTION_TIMEOUT = 15000; 
	
	/**
	 * Returns the configuration URL
	 */
	public static String getConfigUrl() {
        // Built by plain concatenation, so baseApiUrl must end with a separator. Example: a base
        // ending in "/api/" gives a URL ending in "/api/configuration".
        return TeltevikPrivateConfig.getInstance().baseApiUrl + "configuration";
	}
	
	/**
	 * Returns the keywords URL
	 */
	public static String getKeywordsUrl() {
        return TeltevikPrivateConfig.getInstance().baseApiUrl + "keywords";
	}
	
	/**
	 * Returns the assets URL
	 */
	public static String getAssetsUrl() {
        return TeltevikPrivateConfig.getInstance().baseApiUrl + "assets";
	}

	/**
	 * Sets the update required flag in the shared preferences
	 */
	public static synchronized void setUpdateRequired(Context context, boolean isUpdateRequired) {
        // commit() writes synchronously, so the flag is stored when this returns. Its boolean
        // result is not checked.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(KEY_UPDATE_REQUIRED, isUpdateRequired);
		edit.commit();
	}
	
	/**
	 * Gets the update required flag from the shared preferences
	 * @return Whether or not an update is required. By default this is false.
	 */
	public static synchronized boolean getIsUpdateRequired(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		// False is returned when the flag has never been written.
		return prefs.getBoolean(KEY_UPDATE_REQUIRED, false);
	}
	
	/**
	 * Checks if the service is currently running on the device
	 * @return True if the service is running, false if it is not.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context context) {
	    // The deprecated getRunningServices is used here, which the SuppressWarnings annotation
	    // above allows. On recent Android releases it lists only the caller's own services.
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // This matches by class name only, so any running instance of TeltevikIntentService counts.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TeltevikIntentService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Sets the last successful update
	 */
	public static synchronized void setLastSuccessfulUpdate(Context context, long successfulUpdateTimeMillis) {
		Log.i(TAG, "Setting last successful update time to: " + successfulUpdateTimeMillis);
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, successfulUpdateTimeMillis);
		edit.commit();
	}
	
	/**
	 * Gets the last successful update
	 * @return The last successful update time
	 */
	public static synchronized long getLastSuccessfulUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		// A value of 0 means no successful check has been recorded.
		return prefs.getLong(KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, 0);
	}

    public static synchronized void setLastSuccessAnalyticsFlush(Context context, long time) {
        Log.i(TAG, "Setting last successful analytics flush time to: " + time);
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = settings.edit();
        edit.putLong(KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH, time);
        edit.commit();
    }

    public static synchronized long getLastSuccessAnalyticsFlush(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        return settings.getLong(KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH, 0);
    }

    /**
     * Without restrictDataUsage every call returns true. With it, a flush is allowed on Wi-Fi, or
     * once more than analyticsFlushIntervalRestricted ms have passed since the last recorded
     * flush. Example: an interval of 3,600,000 and a last flush 1,000,000 ms ago on mobile data
     * give false. If no flush was ever recorded, the stored 0 makes the elapsed time equal to the
     * current epoch time, so the call returns true.
     */
    public static boolean shouldPerformFlush(Context context) {
        TeltevikPrivateConfig teltevikPrivateConfig = TeltevikPrivateConfig.getInstance();
        if (teltevikPrivateConfig.restrictDataUsage) {
            final long elapsedTimeFromLastFlush = System.currentTimeMillis() - getLastSuccessAnalyticsFlush(context);
            if (isConnectedToWifi(context) || elapsedTimeFromLastFlush > teltevikPrivateConfig.analyticsFlushIntervalRestricted) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    /**
     * Without ACCESS_NETWORK_STATE the Wi-Fi state cannot be queried, so this returns false. In
     * shouldPerformFlush that leaves only the elapsed-time rule.
     */
    private static boolean isConnectedToWifi(Context context) {
        if (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Devices without wifi return no network info
            return mWifi != null && mWifi.isConnected();
        } else {
            Log.e(TAG, "ACCESS_NETWORK_STATE permission not granted");
            return false;
        }
    }
}
