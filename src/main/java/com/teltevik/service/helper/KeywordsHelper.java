/*
 * Stores the downloaded keywords version and ETag in the shared preferences file, and moves a
 * newly downloaded keywords file from the keywords cache directory into the keywords directory. A
 * single lazily created instance comes from getInstance, and all its methods are synchronized on
 * that instance. setKeywordsVersion writes version and ETag in one commit. The getters fall back
 * to "0.0" and "" until something is stored.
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

public class KeywordsHelper {

    private static final String TAG = "TeltevikKeywordsHelper";

    /**
     * Created on the first getInstance call and reused after that; the private constructor keeps
     * it the only instance made here.
     */
    private static KeywordsHelper mInstance;

    private KeywordsHelper() {

    }

    public static KeywordsHelper getInstance() {
        if(null == mInstance) {
            mInstance = new KeywordsHelper();
        }
        return mInstance;
    }

    public synchronized void setKeywordsVersion(Context context, String version, String eTag) {
        Log.i(TAG, "Setting Keywords version to: " + version);
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, version);
        edit.putString(TeltevikServiceUtils.KEY_KEYWORDS_ETAG, eTag);
        // One editor and one synchronous commit, so version and ETag are stored together.
        edit.commit();
    }

    public synchronized String getKeywordsVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        // Stays "0.0" until setKeywordsVersion has stored a version.
        return settings.getString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, "0.0");

    }

    public synchronized String getKeywordsEtag(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        return settings.getString(TeltevikServiceUtils.KEY_KEYWORDS_ETAG, "");

    }

    /**
     * Move new keywords file from cached dir to keywords dir
     * @param context
     * @return
     * true if the update was successful, false otherwise
     * @throws IOException
     */
    public synchronized boolean upadateKeywordsFile(Context context, TeltevikStorageManager storageManager) throws IOException {
        // Source and destination share the KEYWORDS_FILE name and differ only in directory, the
        // cache dir from the storage manager versus its keywords dir.
        String source = storageManager.getKeywordsCacheDir().getAbsolutePath() + "/" + TeltevikServiceUtils.KEYWORDS_FILE;
        String dest = storageManager.getKeywordsDir().getAbsolutePath() + "/" + TeltevikServiceUtils.KEYWORDS_FILE;
        File keywordsDirFile = new File(storageManager.getKeywordsDir().getAbsolutePath());
        // The destination directory must exist before renameTo, which creates no parents; a failed
        // mkdirs raises IOException rather than returning false.
        if(!keywordsDirFile.exists()) {
            if(keywordsDirFile.mkdirs()) {
                Log.i(TAG, "Created keywords dir: " + keywordsDirFile.getAbsolutePath());
            } else {
                throw new IOException("Could not create keywords dir: " + keywordsDirFile.getAbsolutePath());
            }
        }

        Log.i(TAG, "Copying new keywords file from " + source + " to: " + dest);
        // A move, not a copy, so the cached file is gone on success; a false result means the move
        // did not happen, for example when the cached file is missing.
        return new File(source).renameTo(new File(dest));
    }

}
