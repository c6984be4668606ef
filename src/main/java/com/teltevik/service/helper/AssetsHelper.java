package com.teltevik.service.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.task.DownloadFileTask;
import com.teltevik.service.task.FileDownloadCounter;
import com.teltevik.service.utils.FileUtils;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the assets version in shared preferences, reads the downloaded assets file (JSON: "version" and, for each
 * icon file name, {"url": ..., "md5": ...}) and brings the icons in the assets dir in line with it.
 */
public class AssetsHelper {

	private static final String TAG = "TeltevikAssetsHelper";

	private static AssetsHelper mInstance;

	private AssetsHelper() {
	}

	public static AssetsHelper getInstance() {
		// Created lazily on the first call.
		if (null == mInstance) {
			mInstance = new AssetsHelper();
		}
		return mInstance;
	}

	public synchronized void setAssetsVersion(Context context, String version) {
		Log.i(TAG, "Setting assets version to: " + version);
		SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(TeltevikServiceUtils.KEY_ASSETS_VERSION, version);
		// commit writes synchronously, so the next getAssetsVersion sees the new value.
		edit.commit();
	}

	public synchronized String getAssetsVersion(Context context) {
		SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		// "0.0" when no version was ever stored.
		return settings.getString(TeltevikServiceUtils.KEY_ASSETS_VERSION, "0.0");
	}

	/**
	 * @return the icon file names of the assets file with their URL and MD5, or null if the file can't be read
	 */
	public Map<String, FileWithMd5> parseAssets(File assetsFile) {
		try {
			// One failure anywhere, such as bad JSON or a missing url or md5, returns null for the
			// whole file.
			JSONObject json = new JSONObject(FileUtils.getFileContent(assetsFile));
			Map<String, FileWithMd5> result = new HashMap<String, FileWithMd5>();
			Iterator<String> names = json.keys();
			while (names.hasNext()) {
				String name = names.next();
				// Every key except "version" must map to an object with string "url" and "md5".
				if (!name.equals("version")) {
					JSONObject asset = json.getJSONObject(name);
					result.put(name, new FileWithMd5(asset.getString("url"), asset.getString("md5")));
				}
			}
			return result;
		} catch (Exception e) {
			Log.e(true, TAG, "Could not parse assets file: " + assetsFile.getAbsolutePath(), e);
			return null;
		}
	}

	/**
	 * Downloads into assetsDir each asset that is missing there or whose MD5 differs, and waits for them.
	 */
	public void downloadAssets(Context context, String assetsDir, List<String> currentAssetsNames, Map<String, FileWithMd5> newAssets) {
		ExecutorService pool = Executors.newFixedThreadPool(TeltevikServiceUtils.THREAD_POOL_SIZE);
		FileDownloadCounter counter = new FileDownloadCounter();
		int scheduled = 0;
		for (Map.Entry<String, FileWithMd5> asset : newAssets.entrySet()) {
			String path = assetsDir + "/" + asset.getKey();
			// An asset that is present and whose MD5 matches is not downloaded again. checkMD5
			// also fails for a missing file or a null MD5.
			if (!currentAssetsNames.contains(asset.getKey()) || !checkMD5(asset.getValue().getMd5(), new File(path))) {
				pool.execute(new DownloadFileTask(context, asset.getValue().getUrl(), asset.getValue().getMd5(), path, counter));
				scheduled++;
			}
		}
		// shutdown accepts no more tasks, but queued downloads still run.
		pool.shutdown();
		try {
			// Waits at most ASSETS_DOWNLOAD_TIMEOUT milliseconds for all downloads together.
			// shutdownNow then interrupts the running ones.
			if (!pool.awaitTermination(TeltevikServiceUtils.ASSETS_DOWNLOAD_TIMEOUT, TimeUnit.MILLISECONDS)) {
				Log.w(true, TAG, "Assets download timed out");
				pool.shutdownNow();
			}
		} catch (InterruptedException e) {
			Log.w(true, TAG, "Interrupted while waiting for the assets download", e);
			pool.shutdownNow();
		}
		// The counter counts only verified downloads, so a number below scheduled means failures
		// or a timeout.
		Log.i(TAG, "Downloaded " + counter.getDownloadCount() + " of " + scheduled + " assets, " + counter.getByteCount() + " bytes");
	}

	/**
	 * @return true if every asset of newAssets is in assetsDir with its MD5
	 */
	public boolean isRequiredAssetsExists(String assetsDir, List<String> currentAssetsNames, Map<String, FileWithMd5> newAssets) {
		for (Map.Entry<String, FileWithMd5> asset : newAssets.entrySet()) {
			// Stops at the first missing or mismatched asset.
			if (!currentAssetsNames.contains(asset.getKey()) || !checkMD5(asset.getValue().getMd5(), new File(assetsDir, asset.getKey()))) {
				Log.w(false, TAG, "Required asset is missing or has a wrong MD5: " + asset.getKey());
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes the files of assetsDir that are not among the required assets (the .nomedia marker stays).
	 */
	public void deleteUnnecessaryAssets(String assetsDir, List<String> currentAssetsNames, Set<String> requiredAssetsNames) {
		for (String name : currentAssetsNames) {
			// Names are compared exactly. The .nomedia marker is never deleted even though it is
			// never required.
			if (!requiredAssetsNames.contains(name) && !name.equals(TeltevikStorageManager.NO_MEDIA)) {
				Log.i(TAG, "Deleting unnecessary asset: " + name);
				if (!new File(assetsDir, name).delete()) {
					Log.w(true, TAG, "Could not delete unnecessary asset: " + name);
				}
			}
		}
	}

	/**
	 * @return true if the file exists and its MD5 is expectedMd5 (hex, any case)
	 */
	public static boolean checkMD5(String expectedMd5, File file) {
		// A null expected MD5 never matches, so such an asset always counts as out of date.
		if (expectedMd5 == null || !file.isFile()) {
			return false;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				// Reads in chunks, so large files never need to fit in memory.
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					digest.update(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			StringBuilder md5 = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02x on a byte gives two lowercase hex digits, negative bytes included. The 16
				// MD5 bytes make 32 characters.
				md5.append(String.format("%02x", b));
			}
			// Case-insensitive, so uppercase MD5s in the assets file also match.
			return md5.toString().equalsIgnoreCase(expectedMd5);
		} catch (Exception e) {
			Log.e(true, TAG, "Could not compute MD5 of: " + file.getAbsolutePath(), e);
			return false;
		}
	}
}
