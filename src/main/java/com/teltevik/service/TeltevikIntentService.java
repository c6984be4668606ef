/*
 * Runs the periodic sync with the server on the service's wake-lock worker thread: it first
 * fetches the config file, then the keywords file and, only when keywords changed, the assets list
 * and the asset files it names. Each download waits on a DownloadJSONFileTask whose result map is
 * read under the keys "status", "need_to_upadte", "version" and "etag". Stored versions and etags
 * are written only after the new file has been installed, and each finished install sets the
 * update-required flag. The last-successful time is saved only when the keywords and assets step
 * succeeds.
 */
package com.teltevik.service;

import android.content.Context;
import android.content.Intent;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.helper.AssetsHelper;
import com.teltevik.service.helper.ConfigHelper;
import com.teltevik.service.helper.FileWithMd5;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.task.DownloadJSONFileTask;
import com.teltevik.service.utils.TeltevikServiceUtils;
import com.teltevik.service.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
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
			Context context = getApplicationContext();
			long lastSuccessfulAlarm = TeltevikServiceUtils.getLastSuccessfulUpdate(context);
			// The SYNC_WITH_SERVER action is set when the request did not come from an alarm; here
			// it changes only the log line, and both kinds of request run the same steps.
			if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.teltevik.SYNC_WITH_SERVER")) {
				Log.i(TAG, "Received request to sync with server from the app (not from the scheduled alarms)");
			}
			Log.i(TAG, "Checking for updates from server. Last successful check was: " + lastSuccessfulAlarm + ". Current time is: " + System.currentTimeMillis());
			boolean result = false;

			// The config check has its own try so that a failure there is only logged and the
			// keywords and assets check below still runs.
			try{
				result = checkForConfigFromServer(getApplicationContext());

				// The comparison runs even when no new config was downloaded; a result of -1,
				// which the code treats as the in-memory config version being lower than the
				// stored one, replaces the config singleton with a freshly created instance.
				TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
				VersionComparisonResult compare = null;
				String configVersion = ConfigHelper.getInstance().getConfigVersion(getApplicationContext());
				try {
					compare = Utils.compareVersionStrings(config.version, configVersion);
				} catch (IllegalArgumentException e) {
					Log.e(true, TAG, "Error parsing config version: " + configVersion, e);
				}
				if(compare!=null && compare.result == -1){//detected lower version of config
					Log.i(TAG, "detected lower version of config in current config: " + config.version + ". Scheduling parsing the new file");
					TeltevikPrivateConfig newConfig = TeltevikPrivateConfig.createNewInstance();
					TeltevikPrivateConfig.setNewInstance(newConfig);
				}
			}catch (Exception e) {
				Log.e(true, TAG, "Check for updates from server was not successful", e);	
			}
			
			if(result){
				Log.i(TAG, "Finished checking for config updates successfuly");
			} else{
				Log.w(false, TAG, "check for config updates from server was not successful");
			}

			// Only this result decides whether the last-successful time is stored; a failed config
			// check does not stop it from being updated.
			result = checkForUpdates(getApplicationContext());
			if (result) {
				long finishTime = System.currentTimeMillis();
				Log.i(TAG, "Finished checking for updates successfuly. Putting finish time in shared preferences: " + finishTime);
				TeltevikServiceUtils.setLastSuccessfulUpdate(context, finishTime);
			}else{
				Log.w(false, TAG, "check for updates from server was not successful");
			}
		}catch (Exception e) {
			Log.e(true, TAG, "Check for updates from server was not successful", e);
		}
	}




	// Downloads the keywords file and, if it changed, the assets file,
	// then updates the local keywords and assets
	private boolean checkForUpdates(Context context) throws InterruptedException, ExecutionException, IOException {
		// Starts true and turns false on a failed download or install, so a keywords file reported
		// as unchanged counts as success.
		boolean result = true;
		Log.v(TAG, "Starting Check for updates..");
		TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(context);
		String oldKeywordsVersion = KeywordsHelper.getInstance().getKeywordsVersion(context);
		String oldKeywordsEtag = KeywordsHelper.getInstance().getKeywordsEtag(context);
		// The stored keywords version and etag go to the task, whose result then says under
		// need_to_upadte whether the keywords changed; the file is written as keywords in the
		// keywords cache dir.
		DownloadJSONFileTask downloadKeywordsFileTask = new DownloadJSONFileTask(context, TeltevikServiceUtils.getKeywordsUrl(),
				storageManager.getKeywordsCacheDir().getAbsolutePath(), "keywords", oldKeywordsVersion, oldKeywordsEtag);
		Log.i(TAG, "Scheduling download of Keywords file");
		// get() waits for the download so the steps stay in sequence; onHandleIntent already runs
		// on the IntentService worker thread, not the main thread.
		Map<String, Object> downloadKeywordsFileResult = downloadKeywordsFileTask.execute().get();
		Log.i(TAG, "Finished download of keywords file - result is " + downloadKeywordsFileResult.get("status") + ". is update required: " + downloadKeywordsFileResult.get("need_to_upadte"));
		if ((Boolean) downloadKeywordsFileResult.get("status")) {
			if ((Boolean) downloadKeywordsFileResult.get("need_to_upadte")) {
				// The assets download is sent the stored assets version with an empty etag.
				DownloadJSONFileTask downloadAssetsFileTask = new DownloadJSONFileTask(context, TeltevikServiceUtils.getAssetsUrl(),
						storageManager.getAssetsCacheDir().getAbsolutePath(), "assets", AssetsHelper.getInstance().getAssetsVersion(context), "");
				Log.i(TAG, "Scheduling download of assets file");
				Map<String, Object> downloadAssestsFileResult = downloadAssetsFileTask.execute().get();
				Log.i(TAG, "Finished download of assets file - result is " + downloadAssestsFileResult.get("status"));
				if ((Boolean) downloadAssestsFileResult.get("status")) {
					String assetsNewVersion = (String) downloadAssestsFileResult.get("version");
					String keywordsNewVersion = (String) downloadKeywordsFileResult.get("version");
					String newKeywordsEtag = (String) downloadKeywordsFileResult.get("etag");
					// The keywords version and etag come from the first download and the assets
					// version from the second; all three are saved only if updateKeywordsAndAssets
					// reaches its end.
					result &= updateKeywordsAndAssets(context, oldKeywordsVersion, keywordsNewVersion, newKeywordsEtag, assetsNewVersion, storageManager);
				} else {
					Log.e(false, TAG, "Assets file download error");
					result = false;
				}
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
	 * Installs a downloaded keywords and assets pair in a fixed order: parse the asset list, fetch
	 * assets, check every required asset is present, swap in the keywords file, and only then
	 * delete stale assets and save versions. It returns false at the first failed step without
	 * saving versions, so the stored values stay the ones the next run sends to the download
	 * tasks.
	 */
	private boolean updateKeywordsAndAssets(Context context, String oldKeywordsVersion, String keywordsNewVersion, String newKeywordsEtag, String assetsNewVersion, TeltevikStorageManager storageManager) throws IOException {
		Log.i(TAG, "Update keywords and assets. new keywords ver: " + keywordsNewVersion + " new assets ver: " + assetsNewVersion);
		boolean result = false;
		// Perform update of the assets
		AssetsHelper assetsHelper = AssetsHelper.getInstance();
		KeywordsHelper keywordHelper = KeywordsHelper.getInstance();

		// This is where the assets download was told to write: the assets cache dir plus the file
		// name assets.
		String newAssetsFilePath = storageManager.getAssetsCacheDir().getAbsolutePath() + "/" + "assets"; 
		// Maps each asset name to a FileWithMd5; a null map stops the update with nothing on disk
		// or in storage changed.
		Map<String, FileWithMd5> newAssets = assetsHelper.parseAssets(new File(newAssetsFilePath));
		if (newAssets != null) {
			File currentAssetsDir = storageManager.getAssetsDir();
			String currentAssetsLocation = currentAssetsDir.getAbsolutePath();
			// A missing assets dir is created; if mkdirs fails the IOException propagates to the
			// catch in doWakefulWork.
			if(!currentAssetsDir.exists()){
				if(!currentAssetsDir.mkdirs()){
					throw new IOException("Could not create assets dir: " + currentAssetsDir.getAbsolutePath());
				}				
				Log.i(TAG, "Created assets dir: " + currentAssetsLocation);
			}
			List<String> currentAssetsNames = FileUtils.getFileNames(currentAssetsLocation, 1);
			Log.i(TAG, "There are: " + ((currentAssetsNames == null)?"null":currentAssetsNames.size()) + " asset names");

			if (currentAssetsNames != null) {
				// Receives both the names already on disk and the new map, so it can compare what
				// is present with what the list requires.
				assetsHelper.downloadAssets(context, currentAssetsLocation, currentAssetsNames, newAssets);
				Log.i(TAG, "Finished downloading assets");

				// The names are listed again so the presence check and the later deletion also see
				// the files just downloaded.
				currentAssetsNames = FileUtils.getFileNames(currentAssetsLocation, 1);
				// If any required asset is missing, the keywords file, the stored versions and the
				// flag all stay as they were.
				if (assetsHelper.isRequiredAssetsExists(currentAssetsLocation, currentAssetsNames, newAssets)) {
					boolean keywordUpdateStatus = keywordHelper.upadateKeywordsFile(context, storageManager);
					if (keywordUpdateStatus) {
						// Stale assets are deleted only once the new keywords file, which no longer
						// refers to them, has replaced the old one.
						assetsHelper.deleteUnnecessaryAssets(currentAssetsLocation, currentAssetsNames, newAssets.keySet());
						// Runs after stale assets are removed and before the versions are saved.
						storageManager.recordLocationOfNewKeywordsAndAssets();
						assetsHelper.setAssetsVersion(context, assetsNewVersion);
						keywordHelper.setKeywordsVersion(context, keywordsNewVersion, newKeywordsEtag);
						// The same flag is raised by checkForConfigFromServer after it installs a
						// new config.
						TeltevikServiceUtils.setUpdateRequired(context, true);
						result = true;
						Log.i(TAG, "Finished updating assets and keywords. New assets version is: " + assetsNewVersion + ". New keywords version is: " + keywordsNewVersion);
						//report to analytics
						GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Backend Service: Finished Processing of Keywords Version", keywordsNewVersion, 0l);
						AnalyticsReporter.reportFinishedProcessingKeywordsVersion(oldKeywordsVersion, keywordsNewVersion);
					} else {
						Log.w(false, TAG, "Update of keywords file failed");
					}
				} else {
					Log.w(false, TAG, "Assets download did not complete successfuly..");
				}
			} else {
				Log.e(false, TAG, "assets name is null: " + currentAssetsLocation);
			}

		} else {
			Log.w(false, TAG, "Assets parsing failed");
		}
		return result;
	}


	/**
	 * Downloads the config file into the config cache dir and, when the result says an update is
	 * needed, installs it and saves its version and etag. It returns false only when the download
	 * status is false; a failed install logs a warning and still returns true.
	 */
	private boolean checkForConfigFromServer(Context context) throws InterruptedException, ExecutionException, IOException {
		boolean result = true;
		Log.v(TAG, "Starting Check for config..");
		String oldConfigVersion = ConfigHelper.getInstance().getConfigVersion(context);
		String oldConfigEtag = ConfigHelper.getInstance().getConfigEtag(context);
		String configCacheDirPath = TeltevikStorageManager.getConfigCacheDirPath(context);
		String configFileName = TeltevikStorageManager.getConfigFileName();
		DownloadJSONFileTask downloadConfigFileTask = new DownloadJSONFileTask(context, TeltevikServiceUtils.getConfigUrl(),
				configCacheDirPath, configFileName, oldConfigVersion, oldConfigEtag);
		Log.i(TAG, "Scheduling download of config file");
		Map<String, Object> downloadConfigFileResult = downloadConfigFileTask.execute().get();
		Log.i(TAG, "Finished download of config file - result is " + downloadConfigFileResult.get("status") + ". is update required: " + downloadConfigFileResult.get("need_to_upadte"));
		// As in checkForUpdates, unboxing an absent key here throws, and the exception reaches the
		// inner catch in doWakefulWork.
		if ((Boolean) downloadConfigFileResult.get("status")) {
			if ((Boolean) downloadConfigFileResult.get("need_to_upadte")) {
				ConfigHelper configHelper = ConfigHelper.getInstance();
				TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(context);
				boolean configUpadteStatus = configHelper.upadateConfigFile(context, storageManager);
				if (configUpadteStatus) {
					String configNewVersion = (String) downloadConfigFileResult.get("version");
					String newConfigEtag = (String) downloadConfigFileResult.get("etag");
					// Saved only after upadateConfigFile succeeds, so a failed install leaves the
					// old version and etag for the next download.
					configHelper.setConfigVersion(context, configNewVersion, newConfigEtag);
					TeltevikServiceUtils.setUpdateRequired(context, true);
					result = true;
					Log.i(TAG, "Finished updating config. New version is: " + configNewVersion);
					//report to analytics
					GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Backend Service: Finished Processing of config Version", configNewVersion, 0l);
					AnalyticsReporter.reportFinishedProcessingConfigVersion(oldConfigVersion, configNewVersion);
				} else {
					Log.w(false, TAG, "Update of config file failed");
				}
			} else {
				Log.i(TAG, "No need to update config file");
			}
		}else {
			Log.e(false, TAG, "download config file error");
			result = false;
		}
		return result;
	}

}
