/*
 * Holds the SDK's shared constants (preference keys, file and directory names, retry counts and
 * network timeouts) and static helpers that read and write flags and timestamps in one shared
 * preferences file. The two deciding methods, shouldPerformSync and shouldPerformFlush, combine
 * those stored times with values from TeltevikPrivateConfig and the current Wi-Fi state to decide
 * whether a server sync or an analytics flush should run now. The preference setters and getters
 * are static synchronized, so they lock on the class and do not interleave. isServiceRunning, the
 * URL builders, the two deciding methods and isConnectedToWifi take no lock.
 */
package com.teltevik.service.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.util.Log;

import com.teltevik.Utils;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.TeltevikIntentService;

public final class TeltevikServiceUtils {

    public static final String SDK_VERSION = "2.3.09";
    /**
     * Name of the preferences file that every accessor here, in ConfigHelper and in KeywordsHelper
     * opens, always with Utils.getSharedPreferencesFlags().
     */
    public static final String SHARED_PREFERENCES = "com.teltevik.SHARED_PREFERENCES";
    public static final String KEY_UPDATE_REQUIRED = "com.teltevik.UPDATE_REQUIRED";
    public static final String KEY_APP_ID = "com.teltevik.APP_ID";
    public static final String KEY_LOGS_VERBOSITY = "com.teltevik.LOGS_VERBOSITY";
    /**
     * Whether to try caching the icons on external storage
     * in order to free some space in the primary memory
     */
    public static final String KEY_TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS = "com.teltevik.TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS";
    public static final String KEY_KEYWORDS_VERSION = "com.teltevik.KEYWORDS_VERSION";
    public static final String KEY_KEYWORDS_ETAG = "com.teltevik.KEYWORDS_ETAG";
    public static final String KEY_PARSED_KEYWORDS_VERSION = "com.teltevik.PARSED_KEYWORDS_VERSION";
    public static final String KEY_CONFIG_VERSION = "com.teltevik.CONFIG_VERSION";
    public static final String KEY_CONFIG_ETAG = "com.teltevik.CONFIG_ETAG";
    public static final String KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES = "com.teltevik.LAST_SUCCESSFUL_CHECK_FOR_UPDATES_UPDATES";
    public static final String KEY_LAST_USER_ACTIVITY = "com.teltevik.LAST_USER_ACTIVITY";

    /**
     * Private, so the flush time is reached only through setLastSuccessAnalyticsFlush and
     * getLastSuccessAnalyticsFlush.
     */
    private static final String KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH = "com.teltevik.LAST_SUCCESSFUL_ANALYTICS_FLUSH";

    public static final String KEY_BACKEND_SYNC = "com.teltevik.BACKEND_SYNC";
    public static final String KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE = "com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE";
    public static final String EMPTY_STRING = "";
    public static final String KEYWORDS_DIR = "/teltevik/keywords";
    public static final String KEYWORDS_FILE = "keywords";
    public static final String OLD_ASSETS_DIR = "/assets";
    public static final int THREAD_POOL_SIZE = 5;

    public static final String ACTION_SYNC_WITH_SERVER = "com.teltevik.SYNC_WITH_SERVER";


    public static final int NUM_OF_DOWNLOAD_RETRIES = 10;
    /**
     * 2500 ms is two and a half seconds.
     */
    public static final long INTERVAL_BETWEEN_DOWNLOAD_RETRY_MILLIS = 2500;
    public static final long INTERVAL_HALF_MINUTE = 30000;
    /**
     * Text form of HTTP status 304, Not Modified.
     */
    public static final String NO_CHANGE_JSON_RESPONSE_STRING = "304";
    static final String NON_EXISTANT_APP_ID = "not set!!";
    private static final String TAG = "TeltevikServiceUtils";
    /**
     * Each of these three timeouts is 15000 ms, or 15 seconds.
     */
    public static final long CONNECTION_MANAGER_TIMEOUT = 15000;
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 15000;
    /**
     * Private, so it is read only through getAppInstallTime and written only through
     * setAppInstallTime.
     */
    private static final String KEY_APP_INSTALL_TIME = "com.teltevik.APP_INSTALL_TIME";

    public static String getConfigUrl() {
        // The suffix is appended with no separator, so any slash must already end baseApiUrl; the
        // same holds for getKeywordsUrl.
        return TeltevikPrivateConfig.getInstance().baseApiUrl + "configuration";
    }

    public static String getKeywordsUrl() {
        return TeltevikPrivateConfig.getInstance().baseApiUrl + "keywords";
    }

    public static synchronized void setUpdateRequired(Context context, boolean isUpdateRequired) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(KEY_UPDATE_REQUIRED, isUpdateRequired);
        edit.commit();
    }

    public static synchronized boolean getIsUpdateRequired(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        // Returns false when the flag was never written.
        return settings.getBoolean(KEY_UPDATE_REQUIRED, false);
    }

    // Check if the IntentService is running. Will only say its running when it is actually doing work.
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a capped list; matching
        // both class name and package ignores the same class running in another app.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TeltevikIntentService.class.getName().equals(service.service.getClassName())) {
                if (context.getPackageName().equals(service.service.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static synchronized void setLastSuccessfulUpdate(Context context, long time) {
        Log.i(TAG, "Setting last successful update time to: " + time);
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = settings.edit();
        edit.putLong(KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, time);
        edit.commit();
    }

    public static synchronized long getLastSuccessfulUpdate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        // The default of 0 makes the elapsed time in shouldPerformSync equal to the whole current
        // epoch time, which exceeds any interval, so the first check always allows a sync.
        return settings.getLong(KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, 0);
    }

    public static synchronized void setAppInstallTime(Context context, long installTime) {
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = settings.edit();
        edit.putLong(KEY_APP_INSTALL_TIME, installTime);
        edit.commit();
    }

    public static synchronized long getAppInstallTime(Context context, long now) {
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        // When nothing is stored this returns the caller's own now and does not save it;
        // WakefulIntentService.scheduleAlarms compares the result with that same now to detect a
        // missing install time.
        return settings.getLong(KEY_APP_INSTALL_TIME, now);
    }

    public static synchronized void setLastSuccessAnalyticsFlush(Context context, long time) {
        Log.i(TAG, "Setting last successful analytics flush time to: " + time);
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = settings.edit();
        edit.putLong(KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH, time);
        edit.commit();
    }

    public static synchronized long getLastUserActivityTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        // On the first read the current time is stored, so a user with no recorded activity counts
        // as just active. The nested synchronized call is allowed because the class lock is
        // reentrant.
        if(!settings.contains(KEY_LAST_USER_ACTIVITY)) {
            setLastUserActivityTime(context, System.currentTimeMillis());
        }
        return settings.getLong(KEY_LAST_USER_ACTIVITY, System.currentTimeMillis());

    }
    public static synchronized void setLastUserActivityTime(Context context, long time) {
        Log.i(TAG, "Setting last user activity time to: " + time);
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = settings.edit();
        edit.putLong(KEY_LAST_USER_ACTIVITY, time);
        edit.commit();
    }

    public static synchronized long getLastSuccessAnalyticsFlush(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        // The default of 0 makes the elapsed time since the last flush huge, so a restricted flush
        // is allowed the first time.
        return settings.getLong(KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH, 0);
    }


    /**
     * Checks run in a fixed order: a running service blocks the sync even when forceUpdate is set;
     * forceUpdate then skips the activity and interval checks; an inactive user blocks the sync; a
     * "0.0" keywords version forces one; otherwise the interval decides.
     */
    public static boolean shouldPerformSync(final Context context) {
        final TeltevikPrivateConfig teltevikPrivateConfig = TeltevikPrivateConfig.getInstance();
        if (isServiceRunning(context)) {
            Log.i(TAG, "Not performing sync since service is running");
            return false;
        } else if (teltevikPrivateConfig.forceUpdate) {
            Log.i(TAG, "Performing sync since forceUpdate = true");
            return true;
        } else {
            final long timeFromLastUserActivity = System.currentTimeMillis() - getLastUserActivityTime(context);
            // Inclusive threshold. For example, with a 7-day threshold, activity exactly 7 days
            // ago still counts as active, and 8 days ago does not.
            final boolean isActiveUser = timeFromLastUserActivity <= teltevikPrivateConfig.timeFromLastMessageBeforeStopSyncing;
            if (!isActiveUser) {
                Log.i(TAG, "Not performing sync since user is not active. Time from last user activity: " + timeFromLastUserActivity + ". Threshold: " + teltevikPrivateConfig.timeFromLastMessageBeforeStopSyncing);
                return false;
            } else {
                // The literal comes first, so a null parsed version compares false rather than
                // throwing.
                final boolean keywordsVersionIsZero = "0.0".equalsIgnoreCase(TeltevikPhraseReplacementData.getParsedKeywordsVersion(context));

                if (keywordsVersionIsZero) {
                    Log.i(TAG, "Performing sync since keywords version is zero");
                    return true;
                } else {
                    long updateInterval = teltevikPrivateConfig.syncAlarmScheduleInterval;
                    // The restricted interval is used only when data usage is restricted and Wi-Fi
                    // is not connected; without the network-state permission isConnectedToWifi
                    // returns false, so the restricted interval applies.
                    if (teltevikPrivateConfig.restrictDataUsage && !isConnectedToWifi(context)) {
                        Log.v(TAG, "Restricted data usage update interval used");
                        updateInterval = teltevikPrivateConfig.syncAlarmScheduleIntervalRestricted;
                    }
                    final long elapsedTimeFromLastUpdate = System.currentTimeMillis() - getLastSuccessfulUpdate(context);
                    // Inclusive comparison. For example, with a 6-hour interval, a last update 5
                    // hours ago gives false and one exactly 6 hours ago gives true.
                    final boolean shouldSync = elapsedTimeFromLastUpdate >= updateInterval;
                    if (!shouldSync) {
                        // The hour figures use integer division, so 5.9 hours of elapsed time logs
                        // as 5.
                        Log.i(TAG, "Not performing sync since not enough time passed since last update: " + elapsedTimeFromLastUpdate + ". In hours: " + elapsedTimeFromLastUpdate / DateUtils.HOUR_IN_MILLIS + ". Interval: " + updateInterval + ". In hours: " + updateInterval / DateUtils.HOUR_IN_MILLIS);
                    } else {
                        Log.i(TAG, "Performing sync since enough time passed since last update: " + elapsedTimeFromLastUpdate + " . In hours: " + elapsedTimeFromLastUpdate / DateUtils.HOUR_IN_MILLIS + ". Interval: " + updateInterval + ". In hours: " + updateInterval / DateUtils.HOUR_IN_MILLIS);
                    }
                    return shouldSync;
                }
            }
        }
    }

    public static boolean shouldPerformFlush(Context context) {
        TeltevikPrivateConfig teltevikPrivateConfig = TeltevikPrivateConfig.getInstance();
        // Without restricted data usage, a flush is always allowed.
        if (teltevikPrivateConfig.restrictDataUsage) {
            final long elapsedTimeFromLastFlush = System.currentTimeMillis() - getLastSuccessAnalyticsFlush(context);
            // A strict comparison, unlike the inclusive one in shouldPerformSync. For example,
            // with a 12-hour restricted interval, off Wi-Fi a flush exactly 12 hours after the
            // last one is refused, and one at 13 hours is allowed.
            if (isConnectedToWifi(context) || elapsedTimeFromLastFlush > teltevikPrivateConfig.analyticsFlushIntervalRestricted) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    private static boolean isConnectedToWifi(Context context) {
        // Without ACCESS_NETWORK_STATE the ConnectivityManager query is not permitted, so the
        // method reports "not on Wi-Fi" instead of calling it.
        if (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Devices without wifi return no network info
            return mWifi != null && mWifi.isConnected();
        } else {
            // Logged through android.util.Log, which this class imports, rather than the
            // com.teltevik.Log used by the helpers.
            Log.e(TAG, "ACCESS_NETWORK_STATE permission not granted");
            return false;
        }
    }
}
