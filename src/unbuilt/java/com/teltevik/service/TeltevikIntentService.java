/*
 * Performs a background sync of two JSON files, config first and then keywords, each time its
 * wakeful work runs. Each check starts a DownloadJSONFileTask with the stored version and etag and
 * blocks on its result map. When a change is reported, the matching helper updates the file, and
 * only then are the new version and etag stored, the update-required flag set and analytics sent.
 * Between the two checks, it compares the version held by TeltevikPrivateConfig with the one
 * ConfigHelper stored and may ask TeltevikBackendSyncChecker to reparse.
 */
package com.teltevik.service;

import android.content.Context;
import android.content.Intent;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.helper.ConfigHelper;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.task.DownloadJSONFileTask;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class TeltevikIntentService extends WakefulIntentService {
    private static final String TAG = "TeltevikIntentService";

    public TeltevikIntentService() {
        super("TeltevikIntentService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {

        try {
            // Holds the config check outcome first, used only for the log below, and is then
            // overwritten by the keywords check, which alone decides whether the finish time is
            // stored.
            boolean result = false;
            Context context = getApplicationContext();
            
            // Read only for the log line below; it does not decide whether a check runs.
            long lastSuccessfulAlarm = TeltevikServiceUtils.getLastSuccessfulUpdate(context);
            
            // The app-triggered sync action only adds a log line; every action, including null,
            // goes through the same checks. Null is tested first because equalsIgnoreCase on a
            // null action would throw.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.teltevik.SYNC_WITH_SERVER")) {
                Log.i(TAG, "Received request to sync with server from the app (not from the scheduled alarms)");
            
            }

            
            Log.i(TAG, "Checking for updates from server. Last successful check was: " + lastSuccessfulAlarm + ". Current time is: " + System.currentTimeMillis());
                

            // Any exception from the config step is logged by this inner catch, so the keywords
            // check below still runs; result stays false if checkForConfigFromServer itself threw.
            try {
                
                // Blocks until the config download completes; if a new file was taken in, its
                // version is already stored when the comparison below runs.
                result = checkForConfigFromServer(getApplicationContext());
                TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
                VersionComparisonResult configResult = null;
                String configVersionString = ConfigHelper.getInstance().getConfigVersion(getApplicationContext());
                try {
                    // If the comparison throws IllegalArgumentException, configResult stays null
                    // and no reparse is scheduled; any result value other than -1 also skips it.
                    configResult = Utils.compareVersionStrings(config.version, configVersionString);
                } catch (IllegalArgumentException e) {
                    Log.e(true, TAG, "Error parsing config version: " + configVersionString, e);
                }
                
                //Schedule parsing when the parsed config is older than the latest config version in local store (result will be -1)
                if ((configResult != null && configResult.result == -1)) {
                    Log.i(TAG, "detected lower version of config in current config: " + config.version + ". Scheduling parsing the new file");
                    TeltevikBackendSyncChecker.parseConfingAndKeywordsIfNecessary(context, true, false);
                }
            } catch (Exception e) {
                Log.e(true, TAG, "Check for updates from server was not successful", e);
            }
            if(result) {
                Log.i(TAG, "Finished checking for config updates successfuly");
            } else {
                Log.w(false, TAG, "check for config updates from server was not successful");
            }         
            
            // Sits outside the inner try, so an exception here reaches the outer catch and the
            // finish time is not stored.
            result = checkForUpdates(getApplicationContext());
            
            if (result) {
                long finishTime = System.currentTimeMillis();    
                Log.i(TAG, "Finished checking for updates successfuly. Putting finish time in shared preferences: " + finishTime);
                TeltevikServiceUtils.setLastSuccessfulUpdate(context, finishTime);
            } else {
                Log.w(false, TAG, "check for updates from server was not successful");
            }
        } catch (Exception e) {
            Log.e(true, TAG, "Check for updates from server was not successful", e);
        }
    }



    /**
     * Finishes a keywords update after a download reported a change. Only when upadateKeywordsFile
     * succeeds does it record the new location, store the new version and etag, set the
     * update-required flag and send both analytics reports; otherwise it logs and returns false.
     * oldKeywordsVersion is used only for reporting.
     */
    private boolean updateKeywords(Context context, String oldKeywordsVersion, String keywordsNewVersion,
            String newKeywordsEtag, TeltevikStorageManager storageManager) throws IOException {
        boolean result = false;
        
        Log.i(TAG, "Update keywords. new keywords ver: " + keywordsNewVersion);
        KeywordsHelper keywordsHelper = KeywordsHelper.getInstance();
        if (keywordsHelper.upadateKeywordsFile(context, storageManager)) {
            storageManager.recordLocationOfNewKeywords();
            // Version and etag advance only after the file update succeeds, so after a failure the
            // next run sends the old pair to the download task again.
            keywordsHelper.setKeywordsVersion(context, keywordsNewVersion, newKeywordsEtag);
            TeltevikServiceUtils.setUpdateRequired(context, true);
            result = true;
            Log.i(TAG, "Finished updating keywords. New keywords version is: " + keywordsNewVersion);
            GoogleAnalyticsReporter
                    .reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics",
                            "Backend Service: Finished Processing of Keywords Version",
                            keywordsNewVersion, 0L);
            AnalyticsReporter.reportFinishedProcessingKeywordsVersion(oldKeywordsVersion, keywordsNewVersion);

        } else {
            Log.w(false, TAG, "Update of keywords file failed");
        }
        return result;
    }
    
    /**
     * Returns true when the keywords download succeeded and either no update was needed or
     * updateKeywords succeeded, and false on a download error or a failed update. I/O,
     * interruption and execution exceptions propagate to the caller.
     */
    private boolean checkForUpdates(Context context) throws InterruptedException, ExecutionException, IOException {
        boolean result = true;
        Log.v(TAG, "Starting Check for updates..");
        
        TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(context);

        String oldKeywordsVersion = KeywordsHelper.getInstance().getKeywordsVersion(context);
        String oldKeywordsEtag = KeywordsHelper.getInstance().getKeywordsEtag(context);
        
        DownloadJSONFileTask downloadKeywordsFile = new DownloadJSONFileTask(context, TeltevikServiceUtils.getKeywordsUrl(),
                storageManager.getKeywordsCacheDir().getAbsolutePath(), "keywords",
                oldKeywordsVersion, oldKeywordsEtag);
        // get() blocks the caller until the task's result map is ready; its InterruptedException
        // and ExecutionException propagate to doWakefulWork.
        Log.i(TAG, "Scheduling download of Keywords file");

        // get results for keywords
        Map<String, Object> downloadKeywordsFileResult = (Map) downloadKeywordsFile.execute(new Void[0]).get();
        Log.i(TAG, "Finished download of keywords file - result is " + (Boolean)downloadKeywordsFileResult.get("status") +
                ". is update required: " + (Boolean)downloadKeywordsFileResult.get("need_to_upadte"));
        
        // The map is read by the keys status, need_to_upadte, version and etag, which must match
        // the task's keys exactly; a missing status or need_to_upadte entry unboxes null and
        // throws a NullPointerException.
        if ((Boolean)downloadKeywordsFileResult.get("status")) {
            if ((Boolean)downloadKeywordsFileResult.get("need_to_upadte")) {
                String keywordsNewVersion = (String)downloadKeywordsFileResult.get("version");
                String newKeywordsEtag = (String)downloadKeywordsFileResult.get("etag");
                // result is still true here, so &= simply takes the value from updateKeywords:
                // true & false gives false.
                result &= updateKeywords(context,  oldKeywordsVersion, keywordsNewVersion, newKeywordsEtag, storageManager);
            } else {
                Log.i(TAG, "No need to update keywords file");
            }
        } else {
            Log.e(false, TAG, "download keywords file error");
            result = false;
        }


        return result;
    }    
    
    
    /**
     * Mirrors checkForUpdates for the config file, using ConfigHelper's stored version and etag
     * and the config cache path and file name. It returns false only when the download reports an
     * error, and there is no separate location-recording step as there is for keywords.
     */
    private boolean checkForConfigFromServer(Context context) throws InterruptedException, ExecutionException, IOException {
        boolean result = true;
        Log.v(TAG, "Starting Check for config..");
        
        String oldConfigVersion = ConfigHelper.getInstance().getConfigVersion(context);
        String oldConfigEtag = ConfigHelper.getInstance().getConfigEtag(context);
        
        DownloadJSONFileTask downloadConfigFile = new DownloadJSONFileTask(context, TeltevikServiceUtils.getConfigUrl(),
                TeltevikStorageManager.getConfigCacheDirPath(context), TeltevikStorageManager.getConfigFileName(),
                oldConfigVersion, oldConfigEtag);
        Log.i(TAG, "Scheduling download of config file");
        
        // get results for config
        Map<String, Object> downloadConfigFileResult = (Map) downloadConfigFile.execute(new Void[0]).get();
        Log.i(TAG, "Finished download of config file - result is " + (Boolean)downloadConfigFileResult.get("status") +
                ". is update required: " + (Boolean)downloadConfigFileResult.get("need_to_upadte"));
        
        if ((Boolean)downloadConfigFileResult.get("status")) {
            if ((Boolean)downloadConfigFileResult.get("need_to_upadte")) {
                ConfigHelper helper = ConfigHelper.getInstance();
                TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(context);
                // Version and etag are stored only after upadateConfigFile succeeds, so on failure
                // the next run repeats the request with the old pair.
                if (helper.upadateConfigFile(context, storageManager)) {
                    String configNewVersion = (String)downloadConfigFileResult.get("version");
                    String configNewEtag = (String)downloadConfigFileResult.get("etag");
                    helper.setConfigVersion(context, configNewVersion, configNewEtag);
                    // Sets the same update-required flag as the keywords path, so a change to
                    // either file raises it.
                    TeltevikServiceUtils.setUpdateRequired(context, true);
                    result = true;
                    Log.i(TAG, "Finished updating config. New version is: " + configNewVersion);
                    GoogleAnalyticsReporter
                            .reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics",
                                    "Backend Service: Finished Processing of config Version",
                                    configNewVersion, 0L);
                    AnalyticsReporter.reportFinishedProcessingConfigVersion(oldConfigVersion, configNewVersion);

                } else {
                    Log.w(false, TAG, "Update of config file failed");
                }
            } else {
                Log.i(TAG, "No need to update config file");
            }
        } else {
            Log.e(false, TAG, "download config file error");
            result = false;
        }


        
        return result;
    }    
}
