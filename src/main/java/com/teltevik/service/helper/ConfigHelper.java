/*
 * Stores the downloaded configuration's version and ETag in the shared preferences file, and moves
 * a newly downloaded config file from the cache directory into the config directory. One lazily
 * created instance is handed out by getInstance, and every instance method is synchronized on it,
 * so the preference reads, writes and the file move do not interleave for callers that share that
 * instance. setConfigVersion writes the version and ETag together. They are read back separately,
 * with "0.0" and EMPTY_STRING as the defaults before anything is stored.
 */
package com.teltevik.service.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.File;
import java.io.IOException;

public class ConfigHelper {

    private static final String TAG = "TeltevikConfigHelper";

    /**
     * Created on the first getInstance call and kept for the life of the process; the private
     * constructor means no other instance is made here.
     */
    private static ConfigHelper mInstance;

    private ConfigHelper() {

    }

    public static ConfigHelper getInstance() {
        if(null == mInstance) {
            mInstance = new ConfigHelper();
        }
        return mInstance;
    }

    public synchronized void setConfigVersion(Context context, String version, String eTag) {
        Log.i(TAG, "Setting config version to: " + version);
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(TeltevikServiceUtils.KEY_CONFIG_VERSION, version);
        edit.putString(TeltevikServiceUtils.KEY_CONFIG_ETAG, eTag);
        // Both keys go through one editor, so a single synchronous commit stores the version and
        // ETag together.
        edit.commit();
    }

    public synchronized String getConfigVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        // Stays "0.0" until setConfigVersion has run at least once.
        return settings.getString(TeltevikServiceUtils.KEY_CONFIG_VERSION, "0.0");

    }

    public synchronized String getConfigEtag(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        return settings.getString(TeltevikServiceUtils.KEY_CONFIG_ETAG, TeltevikServiceUtils.EMPTY_STRING);

    }

    /**
     * Move new config file from cached dir to config dir
     * @param context
     * @return
     * true if the update was successful, false otherwise
     * @throws IOException
     */
    public synchronized boolean upadateConfigFile(Context context, TeltevikStorageManager storageManager) throws IOException {
        // The source is the cached file, built from the cache dir and the config file name; the
        // destination is the full config file path from the storage manager.
        String source =
                TeltevikStorageManager.getConfigCacheDirPath(context)
                        + "/"
                        + TeltevikStorageManager.getConfigFileName();
        String dest =
                TeltevikStorageManager.getConfigFilePath(context);
        File configDirFile = new File(TeltevikStorageManager.getConfigDirPath(context));
        // renameTo does not create parent directories, so the config dir must exist first; if
        // mkdirs fails, an IOException is thrown instead of returning false.
        if(!configDirFile.exists()) {
            if(configDirFile.mkdirs()) {
                Log.i(TAG, "Created config dir: " + configDirFile.getAbsolutePath());
            } else {
                throw new IOException("Could not create config dir: " + configDirFile.getAbsolutePath());
            }
        }

        Log.i(TAG, "Copying new config file from " + source + " to: " + dest);
        // This moves the file rather than copying it, so on success the cached file is gone; it
        // returns false if the move fails, for example when no cached file exists.
        return new File(source).renameTo(new File(dest));
    }

}
