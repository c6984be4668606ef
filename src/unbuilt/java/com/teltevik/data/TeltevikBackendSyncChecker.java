/*
 * Keeps a config file and a keywords file current by comparing the versions of three candidates
 * and loading the newest. The candidates are the data already loaded, a raw resource bundled with
 * the app and a file downloaded to storage. forceInit starts a single background thread that
 * repeats this check, sleeping a short or long configured interval depending on whether keyword
 * data is empty, and ends when interrupted. The context, main-looper handler and instance are
 * static and shared by every entry point, so forceInit or parseConfingAndKeywordsIfNecessary must
 * run before requestSyncWithServerIfNecessary or makeSureRunning. Parsing happens on the calling
 * thread, while new keywords, and new config outside init or refresh, are installed on the main
 * thread.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.google.gson.stream.JsonReader;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.service.TeltevikAlarmListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TeltevikBackendSyncChecker extends NonThrowingRunnable {

	
	
	private static final String TAG = "TeltevikBackendSyncChecker";
	static final String BACKEND_SYNC_CHECKER_KEY = "TeltevikBackendSyncChecker";

	/**
	 * The thread currently running this instance; makeSureRunning replaces it when the old one has
	 * died.
	 */
	private Thread mThread;
	private static final String THREAD_NAME = "TeltevikBackendSyncChecker";
	/**
	 * Timestamps in milliseconds since the epoch; they are volatile because any thread may call
	 * requestSyncWithServerIfNecessary, and starting at 0 makes the first five-minute check pass.
	 */
	private static volatile long sLastBackendSyncRequest = 0;
	private static volatile long sLastBackendSyncThreadRunningCheck = 0;
	
	private static TeltevikBackendSyncChecker sInstance;
	private static Context sContext;
	private static Handler sHandler;
	
	/**
	 * Sets the shared context and a handler on its main looper, then starts a fresh checker
	 * thread. A previous checker's thread is interrupted only after the new thread exists, which
	 * makes that thread's sleep throw so its loop returns.
	 */
	public static void forceInit(Context context) {
		if(sInstance != null) {
			Log.e(true, TAG, "Calling init of Backend Sync Checker more than once");
		}
		
		sContext = context;
        sHandler = new Handler(sContext.getMainLooper());
		
		TeltevikBackendSyncChecker checker = new TeltevikBackendSyncChecker(context);
		Thread thread = new Thread(checker);
		thread.setName(THREAD_NAME);
		checker.setThread(thread);
		
		if(sInstance != null) {
			Log.i(TAG, "There is already a backend sync thread running, so interrupting it");
			Thread oldThread = sInstance.getThread();
			oldThread.interrupt();
		}
		
		Log.i(TAG, "Starting the backend sync thread..");
		thread.start();
		
		// Assigned after start, so makeSureRunning sees the new instance only from here on.
		sInstance = checker;
		
	}
	
	private Thread getThread() {
		return mThread;
	}
	
	private void setThread(Thread thread) {
		mThread = thread;
	}
	
	public TeltevikBackendSyncChecker(Context context) {
		super("TeltevikBackendSyncChecker", "run", "");
	}
	
	@Override
	public void innerRun() {
		try {
			// one step more favorable than background priority
			android.os.Process
					.setThreadPriority(9);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Could not set thead priority");
		}

		while (true) {

			Log.i(TAG, "Backend sync calling parseConfingAndKeywordsIfNecessary..");
			// Both flags false, so each cycle checks the config first and then the keywords.
			parseConfingAndKeywordsIfNecessary(sContext, false, false);
			
			try {
				
				boolean keywordsVersionZero = TeltevikPhraseReplacementData.getDataParser()
						.isEmpty();
				
				long sleepTime = 0;
				
				// Empty keyword data means no usable keywords yet, so the shorter interval retries
				// sooner.
				if(keywordsVersionZero) {
					sleepTime = TeltevikPrivateConfig.getInstance().shortIntervalBetweenBackendSyncMillis;
				} else {
					sleepTime = TeltevikPrivateConfig.getInstance().longIntervalBetweenBackendSyncMillis;
				}
				
				Thread.sleep(sleepTime);
				
			} catch (InterruptedException e1) {
				// Interruption is the stop signal sent by forceInit, and returning ends this
				// thread for good.
				Log.w(true, TAG,
						"Thread interrupted while waiting for next backend sync cycle",
						e1);
				return;
			}
		}
	}
	
	/**
	 * A finished Thread cannot be started again, so a dead one is replaced by a new Thread
	 * wrapping the same instance, which keeps all shared static state.
	 */
	static void makeSureRunning() {
		Log.d(TAG, "Checking if the backend sync thread is running");
		Thread thread = sInstance.getThread();
		if(!thread.isAlive()) {
			Log.w(true, TAG, "Backend Sync thread was not running. Restarting it..");
			thread = new Thread(sInstance);
			thread.setName(THREAD_NAME);
			sInstance.setThread(thread);
			thread.start();
		}
	}
	
	public static void requestSyncWithServerIfNecessary() {
        long now = System.currentTimeMillis();
        boolean keywordsVersionIsZero = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion().equalsIgnoreCase("0.0");
        // Starts sync work once the configured interval has passed since the last request, or on
        // every call while the keywords version is "0.0", so an install without keywords keeps
        // asking.
        if (now - sLastBackendSyncRequest > TeltevikPrivateConfig.getInstance().backendSyncRequestInterval || keywordsVersionIsZero) {
            Context context = sContext.getApplicationContext();
            TeltevikAlarmListener alarmListener = new TeltevikAlarmListener();
            alarmListener.sendWakefulWork(context, false);
            sLastBackendSyncRequest = now;
        }
        // make sure thread is running
        if (now - sLastBackendSyncThreadRunningCheck > 300000L) {
            TeltevikStatics.makeSureBackendSyncThreadIsRunning();
            sLastBackendSyncThreadRunningCheck = now;
        }
    }
	
	/**
	 * Source to load from: the data already loaded, the downloaded file, or the bundled raw file.
	 */
	public static enum JsonSupplier {
		existing, server, preInstalled
	}
	
	/**
	 * The config is always checked. With isConfigInit or isConfigRefresh, a new config is
	 * installed on the calling thread and keywords are skipped; a plain call also checks keywords.
	 * Being synchronized with parseIfNecessaryInner, runs from the sync thread and other callers
	 * never overlap, and any Throwable is logged rather than rethrown.
	 */
	public static synchronized void parseConfingAndKeywordsIfNecessary(final Context context,
			final boolean isConfigInit, final boolean isConfigRefresh) {
		try {
			
			sContext = context;
			
			Log.i(TAG, "parseConfingAndKeywordsIfNecessary called. Is config init: " +
					isConfigInit + " . Is config refresh: " + isConfigRefresh);
			
			// Example: isConfigRefresh alone passes true and true, while isConfigInit alone passes
			// true and false.
			parseIfNecessaryInner(true, isConfigInit || isConfigRefresh, isConfigRefresh);
			
			if(!isConfigInit && !isConfigRefresh) {
				parseIfNecessaryInner(false, false, false);
			}
			
		} catch(Throwable ex) {
			Log.e(true, TAG, "Caught Exception in parseConfingAndKeywordsIfNecessary", ex);
		}
	}
	
	private static synchronized void parseIfNecessaryInner(boolean isConfig,
			final boolean setNewVersionOnCallingThread, boolean forceConfigUpdate) {
		
		try {
			String jsonSupplier = isConfig ? "config" : "keywords";
			Log.i(TAG, "parsing " + jsonSupplier + " if necessary. setNewVersionOnCallingThreadt: " +
					setNewVersionOnCallingThread + ". forceConfigUpdate: " + forceConfigUpdate);
			String serverVersion = "0.0";
			String preInstalledVersion = "0.0";
			// Providers rather than streams, because reading the version consumes and closes the
			// first stream; each later getStream call opens a new one for the full parse.
			JsonParser.InputStreamProvider preInstalledFileStream = null;
			JsonParser.InputStreamProvider serverFileStream = null;
			
			try {
				String packageName = sContext.getPackageName();
				if (packageName==null) {
					Log.e(true, TAG, "package Name is null");
				} else {
					// The pre-installed file is looked up by name, e.g. raw/teltevik_config or
					// raw/teltevik_keywords; an id of 0 means absent.
					final int id = sContext.getResources().getIdentifier("teltevik_" + jsonSupplier, "raw", packageName);
					if(id <= 0) {
						// The raw file does not exist
						Log.w(false, TAG, jsonSupplier +" file doesn't exist in raw assets");
					} else {
						
						try {
							preInstalledFileStream = new JsonParser.InputStreamProvider() {
								
								@Override
								public InputStream getStream() {
									return sContext.getResources().openRawResource(id);
								}
							};
							
							InputStream tempStream = preInstalledFileStream.getStream();

                            if (preInstalledFileStream!=null) {
								preInstalledVersion = getVersionFromStream(tempStream);



								// An illegal bundled version is treated as "0.0", the same as
								// having no file.
								if(!Utils.isVersionLegal(preInstalledVersion)) {
									Log.e(true, TAG, "Illegel pre-installed keywords version: " + preInstalledVersion);
									preInstalledVersion = "0.0";
								}
							}
						} catch(Resources.NotFoundException ex) {
							Log.w(true, TAG, jsonSupplier +" file doesn't exist in raw assets");
						}
					}
				}
				
				
			} catch(Throwable ex) {
				Log.e(true, TAG, "Caught Exception while trying to get pre-installed "+ jsonSupplier + " version", ex);
				preInstalledVersion = "0.0";
			}
			
			Log.i(TAG, String.format("Pre-installed %s version: %s", jsonSupplier, preInstalledVersion));
		
			
			try {
				
				File serverFile = null;
				// The config lives at the storage manager's config path, and the keywords in a
				// file named "keywords" in its keywords directory.
				if(isConfig) {
					serverFile = new File(TeltevikStorageManager.getConfigFilePath(sContext));
				} else {
					TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(sContext);
					
					serverFile = new File(storageManager.getKeywordsDir().getAbsolutePath() +
							"/" + "keywords");
				}
				
				final File serverFileFinal = serverFile;
				
				if(!serverFile.exists()) {
					Log.w(false, TAG, "Server " + jsonSupplier + " file could not be found in: " + serverFile.getAbsolutePath());
				} else {

					try {
						serverFileStream = new JsonParser.InputStreamProvider() {
							
							@Override
							public InputStream getStream() throws FileNotFoundException {
								return new FileInputStream(serverFileFinal);
							}
						};
						
						InputStream tempStream = serverFileStream.getStream();
						
						serverVersion = getVersionFromStream(tempStream);
					} catch (FileNotFoundException e) {
						Log.e(true, TAG, "Caught FileNotFoundException while reading " + jsonSupplier + " server Json", e);
						serverVersion = "0.0";
					}
				}
				
			} catch(Throwable ex) {
				// Any failure here leaves the server version at "0.0".
				Log.e(true, TAG, "Caught Exception while trying to get server " + jsonSupplier + " version", ex);
				serverVersion = "0.0";
			}

			
			Log.i(TAG, String.format("Server %s version: %s", jsonSupplier, serverVersion));
			
			String existingVersion = "0.0";
			if(isConfig) {
				existingVersion = TeltevikPrivateConfig.getInstance().version;
			} else {
				existingVersion = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion();
			}
			
			Log.i(TAG, String.format("Pre-existing %s version: %s", jsonSupplier, existingVersion));
			
			// A refresh sets aside the loaded config's real version, so that version plays no part
			// in the comparison.
			if(isConfig && forceConfigUpdate) {
				existingVersion = "0.0";
			}
			
			JsonSupplier supplier = whichOneToTake(existingVersion,
					preInstalledVersion, serverVersion, jsonSupplier);
			
			Log.i(TAG, "Going with config supplier: " + supplier);
			
			// Nothing is parsed or installed when the existing data wins.
			if(supplier != JsonSupplier.existing) {
				String expectedVersion = null;
				JsonParser.InputStreamProvider stream = null;
				if(supplier == JsonSupplier.preInstalled) {
					expectedVersion = preInstalledVersion;
					stream = preInstalledFileStream;
				} else if(supplier == JsonSupplier.server) {
					expectedVersion = serverVersion;
					stream = serverFileStream;
				} else {
					Log.e(true, TAG, "Unknown json supplier: " + supplier);
				}
				
				// The new config is installed directly when setNewVersionOnCallingThread is true,
				// and otherwise through the main-thread handler.
				if(isConfig) {
					final TeltevikPrivateConfig newConfig = TeltevikPrivateConfig.createNewInstance(stream.getStream());
					if(setNewVersionOnCallingThread) {
						TeltevikPrivateConfig.setNewInstance(newConfig);
					} else {
						sHandler.post(new NonThrowingRunnable(BACKEND_SYNC_CHECKER_KEY, "parse if necessary", jsonSupplier) {

							@SuppressLint("NewApi")
							@Override
							public void innerRun() {
								TeltevikPrivateConfig.setNewInstance(newConfig);
							}
						});
					}
				} else {
					final String expectedKeywordsVersion = expectedVersion;
					// Keywords are always parsed on this thread and installed on the main thread,
					// together with the version that chose them.
					final JsonParser newParser = TeltevikPhraseReplacementData.parseData(stream);
					sHandler.post(new NonThrowingRunnable(BACKEND_SYNC_CHECKER_KEY, "parse if necessary", jsonSupplier) {

						@SuppressLint("NewApi")
						@Override
						public void innerRun() {
							TeltevikPhraseReplacementData.setNewParser(newParser, expectedKeywordsVersion);
						}
					});
				}
				
			}
		} catch(Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in parseIfNecessaryInner", ex);
		}
	}

	
	/**
	 * First compares the bundled version with the existing one, treating a result of 1 as the
	 * bundled version winning. If only one of the two is legal, that one wins; if neither is, only
	 * the downloaded version decides. The winner is then compared with the downloaded version,
	 * which wins only on a negative result. Example: if bundled against existing gives 1 and
	 * bundled against downloaded gives -1, server is returned; with 0 instead of -1, preInstalled
	 * is returned.
	 */
	private static JsonSupplier whichOneToTake(String existingVersion,
			String preInstalledVersion, String serverVersion, String jsonName) {
		VersionComparisonResult compareResult = null;
		
		try {
			if(Utils.isVersionLegal(preInstalledVersion) && Utils.isVersionLegal(existingVersion)) {
				compareResult = Utils.compareVersionStrings(preInstalledVersion, existingVersion);
			} else if(Utils.isVersionLegal(preInstalledVersion)) {
				compareResult = new VersionComparisonResult(1);
			} else if(Utils.isVersionLegal(existingVersion)) {
				compareResult = new VersionComparisonResult(-1);
			} else {
				compareResult = null;
			}
		} catch(IllegalArgumentException e) {
			// A comparison error leaves compareResult null, so the choice falls back to the
			// downloaded version alone.
			Log.e(true, TAG, "Error comparing versions of " + jsonName + " version. pre-installed verison:"
					+ preInstalledVersion + ". Esisting: " + existingVersion);
		}
		
		
		
		if(compareResult == null) {
			if(Utils.isVersionLegal(serverVersion)) {
				return JsonSupplier.server;
			} else {
				return JsonSupplier.existing;
			}
		} else {
			
			// Without a legal downloaded version, the bundled file is used only if it beat the
			// existing data.
			if(!Utils.isVersionLegal(serverVersion)) {
				if(compareResult.result == 1) {
					return JsonSupplier.preInstalled;
				} else {
					return JsonSupplier.existing;
				}
			} else {
				if(compareResult.result == 1) {
					// pre-installed is bigger than existing
					try {
						compareResult = Utils.compareVersionStrings(preInstalledVersion, serverVersion);
					} catch(IllegalArgumentException e) {
						// On a comparison error, the candidate that already won is kept.
						Log.e(true, TAG, "Error comparing versions of " + jsonName + " version. pre-installed verison:"
								+ preInstalledVersion + ". Server: " + serverVersion);
						return JsonSupplier.preInstalled;
					}
					if(compareResult.result >= 0) {
						return JsonSupplier.preInstalled;
					} else {
						return JsonSupplier.server;
					}
				} else {
					// existing is bigger than pre-installed (or equal)
					try {
						compareResult = Utils.compareVersionStrings(existingVersion, serverVersion);
					} catch(IllegalArgumentException e) {
						Log.e(true, TAG, "Error comparing version of " + jsonName + " version. existing verison:"
								+ existingVersion + ". Server: " + serverVersion);
						return JsonSupplier.existing;
					}
					if(compareResult.result >= 0) {
						return JsonSupplier.existing;
					} else {
						return JsonSupplier.server;
					}
				}
			}
		}
	}

    /**
     * Reads only as far as the top-level "version" member with Gson's streaming reader, skipping
     * earlier values without building them. Returns null when that member is missing or the input
     * is not a JSON object, and closes the stream in every case.
     */
    static String getVersionFromStream(InputStream stream) {
		
		String result = null;
		
		try {
			JsonReader jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));

			jsonReader.beginObject();

			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				if(name.equals("version")) {
					result = jsonReader.nextString();
					Log.d(TAG, "Discovered version: " + result);
					// Stopping here means members after "version" are never read.
					break;
				} else {
					jsonReader.skipValue();
				}
			}
			
			
			jsonReader.close();
			
			
			
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught exception while trying to get version from stream", ex);
		}
		
		// Closing the underlying stream separately releases it even when reading threw before
		// jsonReader.close ran.
		try {
			stream.close();
		} catch(Throwable tr) {
			Log.w(false, TAG, "Caught Exception while closing stream");
		}
		
		return result;
	}
}
