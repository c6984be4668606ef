/*
 * Decides whether cached emoticon assets and keyword files live in internal app storage or, when
 * the private config allows it and the app is installed on an SD card, in external storage, and
 * moves existing files when that choice changes. forceInit fills the static context and package
 * name, removes data kept under the old directory names, then builds the singleton. Each
 * construction chooses a location, derives four working directories from four storage roots, and
 * compares the choice with the location stored in shared preferences, moving files if they differ.
 * On success it records the new location; on failure it resets the stored asset and keyword
 * versions to 0.0. getInstance rebuilds the singleton when a needed root was null, the directory
 * getters create their folder with a .nomedia marker on demand, and static helpers derive the
 * configuration paths.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.service.helper.AssetsHelper;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeltevikStorageManager {

    /**
     * True when assets and keywords go under the external roots; set once per instance by
     * determineUseInternalOrExternal and used to pick all four working directories.
     */
    private boolean mUsingExternal;

    /**
     * Working directories: each is a teltevik/assets or teltevik/keywords folder under the cache
     * or files root of the chosen location, and is null if that root was null.
     */
    private File mAssetsCacheDir;
    private File mAssetsDir;
    private File mKeywordsCacheDir;
    private File mKeywordsDir;

    /**
     * Roots for both locations are kept, even the unused side, because moving files reads
     * directories from the location the data is leaving.
     */
    private File mExternalRootCacheDir;
    private File mInternalRootCacheDir;
    private File mExternalRootFilesDir;
    private File mInternalRootFilesDir;

    /**
     * Set when a root of the chosen location is null, or whenever getStorageDir meets a null root;
     * getInstance reads it to decide whether to build a new instance.
     */
    private boolean notAllDirsInitialized;

    private Context mContext;

    /**
     * Filled by updateExternalStorageState from the current media state; only readability is
     * consulted, before moving files back to internal storage.
     */
    private boolean mExternalStorageReadable = false;
    private boolean mExternalStorageWriteable = false;

    private static final String TAG = "TeltevikStorageManager";

    /**
     * Empty marker file created in each working directory; Android's media scanner skips folders
     * that contain it.
     */
    public static final String NO_MEDIA = ".nomedia";
    
    private static final String CNOFIG_DIR = "/teltevik/config";
    private static final String CNOFIG_FILE = "configuration";
    
    /**
     * Shared static state: sContext and sPackageName are set by forceInit and read by the static
     * helpers and by getExternalFilesDir, so forceInit must run before any instance is built.
     */
    private static TeltevikStorageManager sInstance;
    private static boolean sIsInit;
    private static Context sContext = null;
    private static String sPackageName;
    
    /**
     * Order matters here: the package name is needed by getExternalFilesDir on old platform
     * versions, and the old-name cleanup must finish before the constructor reads the stored
     * location. A second call is only logged; it still replaces the instance.
     */
    static void forceInit(Context applicationContext) {
        if (isInit()) {
            Log.e(true, TAG, "Calling init of TeltevikStorageManager more than once");
        }
        sContext = applicationContext;
        // Falls back to the app ID from the private config when the application info gives no
        // package name.
        if (sContext.getApplicationInfo() != null && sContext.getApplicationInfo().packageName != null) {
            sPackageName = sContext.getApplicationInfo().packageName;
        } else {
            Log.e(true, TAG, "Could not resolve package name. Using app ID");
            sPackageName = TeltevikPrivateConfig.getInstance().appId;
        }
        resetStorageIfNamesFromOldVersionExist();
        onUseExternalStorageConfigurationChange(sContext);
        setInit();
    }
    
    private static boolean isInit() {
        return sIsInit;
    }
    
    private static void setInit() {
        sIsInit = true;
    }
    
    /**
     * Builds a new instance, so the storage choice is read again and files are moved if needed;
     * the given context is used for the instance's directories, while the static helpers keep
     * using sContext.
     */
    public static void onUseExternalStorageConfigurationChange(Context context) {
        TeltevikStorageManager instance = new TeltevikStorageManager(context);
        setInstance(instance);
    }

    /**
     * Requires a prior forceInit, which sets sInstance. If the cached instance lacks a directory,
     * it is rebuilt once with the given context, and the new instance is kept even when it is
     * still incomplete.
     */
    public static TeltevikStorageManager getInstance(Context context) {
        TeltevikStorageManager instance = sInstance;
        if (instance.notAllDirsInitialized) {
            instance = new TeltevikStorageManager(context);
            if (instance.notAllDirsInitialized) {
                Log.e(true, TAG, "Not all dirs initialized after creating new instance again");
            } else {
                Log.w(true, TAG, "All dirs initialized only after creating new instance again");
            }
            setInstance(instance);
        }
        return instance;
    }

    /**
     * Like the three getters below, this creates the directory and its .nomedia marker on each
     * call if they are missing, and throws IOException when the directory cannot be created.
     */
    public File getKeywordsDir() throws IOException {
        createNonMediaDirectoryIfDoesntExist(mKeywordsDir);
        return mKeywordsDir;
    }
    
    public File getKeywordsCacheDir() throws IOException {
        createNonMediaDirectoryIfDoesntExist(mKeywordsCacheDir);
        return mKeywordsCacheDir;
    }

    public File getAssetsDir() throws IOException {
        createNonMediaDirectoryIfDoesntExist(mAssetsDir);
        return mAssetsDir;
    }

    public File getAssetsCacheDir() throws IOException {
        createNonMediaDirectoryIfDoesntExist(mAssetsCacheDir);
        return mAssetsCacheDir;
    }

    /**
     * Steps run in a fixed order: choose a location, build the directories from it, move files if
     * the stored location differs, then record the new location on success or reset versions on
     * failure. An IOException raised while a getter creates the destination counts as a failure.
     */
    private TeltevikStorageManager(Context context) {
        mContext = context;
        determineUseInternalOrExternal();
        Log.i(TAG, "Is app installed on sd card:" + isAppInstalledOnSdCard() + " . Use external: " + mUsingExternal);
        generateStorageDirs();
        // Starts as true, so the common case with nothing to move still records the location.
        boolean result = true;
        try {
            result = moveFilesToInternalOrExternalIfNecessary();
        } catch (IOException ex) {
            result = false;
            Log.e(true, TAG, "Moving file to or from external storage failed", ex);
        }
        if (result) {
            recordLocationOfNewKeywordsAndAssets();
        }
        if (!result) {
            resetKeywordsAndAssetsVersions();
        }
    }

    private static void setInstance(TeltevikStorageManager instance) {
        sInstance = instance;
    }

    /**
     * Static because it is also called from resetStorageIfNamesFromOldVersionExist before any
     * instance exists. Removing the location key makes the next construction read the stored
     * location as internal.
     */
    private static void resetKeywordsAndAssetsVersions() {
        AssetsHelper assetsHelper = AssetsHelper.getInstance();
        KeywordsHelper keywordsHelper = KeywordsHelper.getInstance();
        assetsHelper.setAssetsVersion(sContext, "0.0");
        keywordsHelper.setKeywordsVersion(sContext, "0.0", "");
        TeltevikServiceUtils.setLastSuccessfulUpdate(sContext, 0L);
        removeAreEmoticonsStoredOnExternalStorageKey();
    }

    /**
     * A missing preference key is read as internal. Only two transitions move files: from internal
     * to external when the internal assets folder exists, and from external to internal when
     * external storage is readable. In every other case it returns true without touching files.
     * Only the asset move decides the result; the keyword move's outcome is ignored.
     */
    private boolean moveFilesToInternalOrExternalIfNecessary() throws IOException {
        boolean success = true;
        Boolean areStoredOnExternal = getAreEmoticonsStoredOnExternalStorage();
        if (areStoredOnExternal == null) {
            areStoredOnExternal = Boolean.valueOf(false);
        }
        if (!areStoredOnExternal && mUsingExternal) {
            // This is the internal files-root assets folder; the cache folders are never moved.
            if (getStorageDir(false, false, true).exists()) {
                Log.i(TAG, "Move files to external");
                // Move assets recursively to external storage, deleting the
                // internal source if it fails.
                success &= moveRecursive(getStorageDir(false, false, true), getAssetsDir(), true);

                // Move keywords to external storage only if moving assets
                // succeeded, otherwise delete them
                if (success) {
                    moveRecursive(getStorageDir(false, false, false), getKeywordsDir(), true);
                } else {
                    deleteRecursive(getStorageDir(false, false, false));
                }
            }

        } else if (areStoredOnExternal && !mUsingExternal && isExternalStorageReadable()) {
            Log.i(TAG, "Move files to internal");
            // Move assets recursively to internal storage, deleting the
            // external source if it fails.
            success &= moveRecursive(getStorageDir(true, false, true), getAssetsDir(), true);

            // Move keywords to internal storage only if moving assets
            // succeeded, otherwise delete them
            if (success) {
                moveRecursive(getStorageDir(true, false, false), getKeywordsDir(), true);
            } else {
                deleteRecursive(getStorageDir(true, false, false));
            }
        }
        return success;
    }

    /**
     * If the config flag is off, internal storage is used. Otherwise the choice follows
     * isAppInstalledOnSdCard alone.
     */
    private void determineUseInternalOrExternal() {
        if (!TeltevikPrivateConfig.getInstance().tryUsingExternalStorageForIconCaching) {
            mUsingExternal = false;
            return;
        }
        // Check android environment and determine whether app is installed on
        // sd card
        if (isAppInstalledOnSdCard()) {
            mUsingExternal = true;
        } else {
            mUsingExternal = false;
        }
    }

    /**
     * The roots have to be set before the four folders, because getStorageDir reads them.
     */
    private void generateStorageDirs() {
        generateStorageDirRoots();
        mAssetsCacheDir = getStorageDir(mUsingExternal, true, true);
        mAssetsDir = getStorageDir(mUsingExternal, false, true);
        mKeywordsCacheDir = getStorageDir(mUsingExternal, true, false);
        mKeywordsDir = getStorageDir(mUsingExternal, false, false);
    }

    /**
     * All four roots are fetched, but only the two roots of the chosen location decide
     * notAllDirsInitialized; the other side may be null without marking the instance incomplete
     * here.
     */
    private void generateStorageDirRoots() {
        mExternalRootCacheDir = getExternalFilesDir(true);
        mInternalRootCacheDir = getInternalFilesDir(true);
        mExternalRootFilesDir = getExternalFilesDir(false);
        mInternalRootFilesDir = getInternalFilesDir(false);

        if (mUsingExternal) {
            if (mExternalRootCacheDir == null || mExternalRootFilesDir == null) {
                Log.e(true, TAG, "One of the root dirs is null. mUsingExternal:" + mUsingExternal + " . cache is null:"
                        + (mExternalRootCacheDir == null) + " . files is null:" + (mExternalRootFilesDir == null));
                this.notAllDirsInitialized = true;
            } else {
                this.notAllDirsInitialized = false;
            }
        } else {
            if (mInternalRootCacheDir == null || mInternalRootFilesDir == null) {
                Log.e(true, TAG, "One of the root dirs is null. mUsingExternal:" + mUsingExternal + " . cache is null:"
                        + (mInternalRootCacheDir == null) + " . files is null:" + (mInternalRootFilesDir == null));
                this.notAllDirsInitialized = true;
            } else {
                this.notAllDirsInitialized = false;
            }
        }
    }

    /**
     * Example: external files root /x/files with isAssets=false gives /x/files/teltevik/keywords. A
     * null root returns null and marks the instance incomplete.
     */
    private File getStorageDir(boolean useExternal, boolean isCache, boolean isAssets) {
        File dir = getStorageDirRoot(useExternal, isCache);
        if (dir != null) {
            return new File(dir.getAbsolutePath() + (isAssets ? "/teltevik/assets" : "/teltevik/keywords"));
        } else {
            Log.e(true, TAG, "Returning null storage folder!! useExternal: " + useExternal + " isCache: " + isCache
                    + " isAssets: " + isAssets);
            this.notAllDirsInitialized = true;
            return null;
        }
    }

    /**
     * Maps the two flags onto the four root fields; it performs no filesystem access.
     */
    private File getStorageDirRoot(boolean isExternal, boolean isCache) {
        if (isExternal) {
            return isCache ? mExternalRootCacheDir : mExternalRootFilesDir;
        } else {
            return isCache ? mInternalRootCacheDir : mInternalRootFilesDir;
        }
    }

    /**
     * Throws FileNotFoundException for a missing source. Directories are created with mkdirs and
     * their children copied by name, one level at a time. Files are copied in 1024-byte chunks,
     * and an existing target file is truncated and overwritten. Copy errors are logged and
     * rethrown, while errors on close are only logged.
     */
    private void copyRecursive(File sourceLocation, File targetLocation) throws Exception {

        if (!sourceLocation.exists()) {
            throw new FileNotFoundException(sourceLocation.getAbsolutePath());
        }

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyRecursive(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        } else {

            File directory = targetLocation.getParentFile();
            // Creates the target's parent for a plain-file copy, since no directory step above it
            // created it.
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream; the loop also stops on 0.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (Exception ex) {
                Log.e(true, TAG, "Error copying file from " + sourceLocation + " to " + targetLocation, ex);
                throw ex;
            } finally {
                // Nested finally blocks ensure the output stream is still closed when closing the
                // input stream throws.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                    Log.e(true, TAG,
                            "Error closing input stream while copying file from " + sourceLocation + " to "
                                    + targetLocation, ex);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception ex) {
                        Log.e(true, TAG,
                                "Error closing output stream while copying file from " + sourceLocation + " to "
                                        + targetLocation, ex);
                    }
                }
            }
        }
    }

    /**
     * Returns false for a path that does not exist or when any exception is thrown; otherwise
     * returns whether every entry was deleted.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        try {
            if (!fileOrDirectory.exists()) {
                Log.e(true, TAG,
                        "Source file for delete doesnt exist: " + fileOrDirectory.getAbsolutePath());
                return false;
            } else {
               return DeleteRecursiveInternal(fileOrDirectory);
            }
        } catch (Exception ex) {
            Log.e(true, TAG, "Failed deleting from: " + fileOrDirectory.getAbsolutePath());
            return false;
        }
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete fails on a non-empty
     * directory. It keeps going after a failure, and the result is false if any single delete
     * failed.
     */
    private boolean DeleteRecursiveInternal(File fileOrDirectory) {
        boolean result = true;
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                result &= DeleteRecursiveInternal(child);
            }
        }

        boolean deleted = fileOrDirectory.delete();
        if (!deleted) {
            Log.e(true, TAG, "Error deleting file or dir: " + fileOrDirectory.getAbsolutePath());
        }
        result &= deleted;
        return result;
    }

    /**
     * Copies, then deletes the source when the copy worked or when deleteSourceIfFail is set.
     * Example: copy fails with the flag true, so the source is deleted and false is returned. The
     * non-short-circuit & keeps both outcomes in the result.
     */
    private boolean moveRecursive(File sourceLocation, File destLocation, boolean deleteSourceIfFail) {
        boolean successCopy = true;
        boolean successDelete = true;
        try {
            copyRecursive(sourceLocation, destLocation);
        } catch (Exception ex) {
            successCopy = false;
            Log.e(true, TAG,
                    "Failed copying from: " + sourceLocation.getAbsolutePath() + " to: "
                            + destLocation.getAbsolutePath() + (deleteSourceIfFail ? ". Deleting source" : ""));
        }

        // Delete source if it was successfully copied, or if copy failed and
        // deleteSourceIfFail is true
        if (successCopy || deleteSourceIfFail) {
            successDelete = deleteRecursive(sourceLocation);
            if (!successDelete) {
                Log.e(true, TAG,
                        "Failed deleting from: " + sourceLocation.getAbsolutePath() + " after "
                                + (!successCopy ? "failed" : "succeeded copying to: " + destLocation.getAbsolutePath()));
            }
        }
        return successCopy & successDelete;
    }

    /**
     * On version 8 and above it trusts FLAG_EXTERNAL_STORAGE. If the package is not found, or on
     * older versions, it guesses from the files path: a path starting with /data/ is internal, one
     * containing /mnt/, /sdcard/ or the external storage path is external. Anything else, or any
     * Throwable, gives false.
     */
    @SuppressLint({ "InlinedApi", "SdCardPath" })
    private static boolean isAppInstalledOnSdCard() {
        if (Utils.isAndroidVersionAtLeast(8)) {
            final PackageManager pm = sContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(sContext.getPackageName(), 0);
                ApplicationInfo ai = pi.applicationInfo;
                if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                    return true;
                } else {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
        }
        // Fall back to guessing from the location of the files directory
        try {
            String filesDirectory = sContext.getFilesDir().getAbsolutePath();
            if (filesDirectory.startsWith("/data/")) {
                return false;
            } else if (filesDirectory.contains("/mnt/") || filesDirectory.contains("/sdcard/") || filesDirectory.contains(Environment.getExternalStorageDirectory().getPath())) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * On version 8 and above this uses the platform's external cache or files directory, which can
     * be null when storage is unavailable. Older versions build the path by hand; for package p
     * and cache=true it is <external>/Android/data/p/files/cache.
     */
    @SuppressLint("NewApi")
    private File getExternalFilesDir(boolean cache) {
        if (Utils.isAndroidVersionAtLeast(8)) {
            return cache ? mContext.getExternalCacheDir() : mContext.getExternalFilesDir(null);
        } else {
            return new File(Environment.getExternalStorageDirectory() + "/Android/data/" + sPackageName + "/files" + (cache ? "/cache" : ""));
        }
    }

    private File getInternalFilesDir(boolean cache) {
        return cache ? mContext.getCacheDir() : mContext.getFilesDir();
    }

    /* Checks if external storage is available for read and write */
    private void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            this.mExternalStorageWriteable = true;
            this.mExternalStorageReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            this.mExternalStorageReadable = true;
            this.mExternalStorageWriteable = false;
        } else {
            this.mExternalStorageWriteable = false;
            this.mExternalStorageReadable = false;
        }
        Log.i(TAG, "External stogare readable: " + this.mExternalStorageReadable + ". Writable: "
                + this.mExternalStorageWriteable);
    }

    /**
     * An existing directory is reused. The .nomedia marker is added whenever it is missing, so a
     * directory created by copyRecursive also gets one on its first get.
     */
    private File createNonMediaDirectoryIfDoesntExist(File dir) throws IOException {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Could not create directory: " + dir.getAbsolutePath());
            } else {
                Log.i(TAG, "Created non media directory:" + dir.getAbsolutePath());
            }
        }
        addNonMediaFileToDirIfDoesntExist(dir.getAbsolutePath());
        return dir;
    }

    private void addNonMediaFileToDirIfDoesntExist(String dirName) throws IOException {
        File nomedia = new File(dirName, NO_MEDIA);
        if (!nomedia.exists()) {
            nomedia.createNewFile();
        }
    }

    private boolean isExternalStorageReadable() {
        updateExternalStorageState();
        return mExternalStorageReadable;
    }

    /**
     * Returns a boxed Boolean so that a null can tell "never recorded" apart from a stored false.
     */
    private static Boolean getAreEmoticonsStoredOnExternalStorage() {
        SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES",
                Utils.getSharedPreferencesFlags());
        if (prefs.contains("com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE")) {
            return prefs.getBoolean("com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE", false);
        } else {
            return null;
        }
    }

    /**
     * commit writes synchronously, so the location is stored before the constructor returns.
     */
    private void setAreEmoticonsStoredOnExternalStorage(boolean areThey) {
        SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES",
                Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE", areThey);
        edit.commit();
    }

    /**
     * Synchronized on the class, since it is static; the other preference accessors are not
     * synchronized.
     */
    private synchronized static void removeAreEmoticonsStoredOnExternalStorageKey() {
        SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES",
                Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE");
        edit.commit();
    }

    /**
     * Data under the old layout sat directly in the files directory as assets and keywords. Either
     * one triggers a version reset, but only the old assets folder is deleted here.
     */
    private static void resetStorageIfNamesFromOldVersionExist() {
        File oldAssetsDir = new File(sContext.getFilesDir() + "/assets");
        File oldKeywordsFile = new File(sContext.getFilesDir() + "/" + "keywords");
        if (oldAssetsDir.exists() || oldKeywordsFile.exists()) {
            if (oldAssetsDir.exists()) {
                deleteDirectory(oldAssetsDir);
            }
            TeltevikStorageManager.resetKeywordsAndAssetsVersions();
        }
    }

    /**
     * Only the final delete of the path itself decides the result; the results of deleting the
     * children are ignored.
     */
    private static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return path.delete();
    }

    /**
     * Stores the current choice so that the next construction can tell whether files need to move.
     */
    public void recordLocationOfNewKeywordsAndAssets() {
        setAreEmoticonsStoredOnExternalStorage(mUsingExternal);
    }
    
    /**
     * @return the path of the teltevik configuration file
     */
    public static String getConfigFilePath(Context context) {
        // Example: a files dir of /d/files gives /d/files/teltevik/config/configuration. The config
        // always lives in internal storage, whatever the asset location.
        return getConfigDirPath(context) + "/" + getConfigFileName();
    }
    
    /**
     * @return The path of the configuration directory which holds the teltevik configuration file
     */
    public static String getConfigDirPath(Context context) {
        // Example: a files directory /d/files gives /d/files/teltevik/config.
        return context.getFilesDir().getAbsolutePath() + CNOFIG_DIR;
    }
    
    /**
     * @return The path of a cache directory that holds teltevik configuration files
     */
    public static String getConfigCacheDirPath(Context context) {
        // Same layout as the config directory but under the cache root; for example, /d/cache
        // gives /d/cache/teltevik/config.
        return context.getCacheDir().getAbsolutePath() + CNOFIG_DIR;
    }
    
    /**
     * @return The name of the configuration file
     */
    public static String getConfigFileName() {
        return CNOFIG_FILE;
    }

}
