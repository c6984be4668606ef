/*
 * Runs a background loop that writes the current time under a BACKEND_SYNC key in the shared
 * preferences file, then sleeps for the configured interval, so each write changes a preference
 * and wakes the change listeners registered on that file. forceInit replaces any running loop
 * thread with a new one, and makeSureRunning starts a fresh thread on the same instance when the
 * current one has died.
 */
package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;

class TeltevikBackendSyncChecker implements Runnable{
	private static final String TAG = "TeltevikBackendSyncChecker";
	private static final String THREAD_NAME = "TeltevikBackendSyncChecker";

	private static TeltevikBackendSyncChecker sInstance;
	
	private Context mContext;
	private Thread mThread;
	
	public static void forceInit(Context applicationContext) {
		if (sInstance != null) {
			Log.e(true, TAG, "Calling init of Backend Sync Checker more than once");
		}
		TeltevikBackendSyncChecker self = new TeltevikBackendSyncChecker(applicationContext);
		Thread t = new Thread(self);
		t.setName(THREAD_NAME);
		self.setThread(t);
		
		// If there is already thread running, we will stop it
		if (sInstance != null) {
			Log.i(TAG, "There is already a backend sync thread running, so interrupting it");
			Thread oldThread = sInstance.getThread();
			oldThread.interrupt();
		}
		
		Log.i(TAG, "Starting the backend sync thread..");
		t.start();
		
		sInstance = self;
	}
	
	private Thread getThread() {
		return mThread;
	}
	private void setThread(Thread thread) {
		mThread = thread;
	}
	
	public TeltevikBackendSyncChecker(Context context) {
		mContext = context;
	}
	
	public void run() {
		try {
			while (true) {
				SharedPreferences preferences = mContext.getSharedPreferences(
						"com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
				SharedPreferences.Editor editor = preferences.edit();
				
				Log.i(TAG, "Backend sync putting value in shared perfs to trigger listener from this process..");
				editor.putLong("com.teltevik.BACKEND_SYNC", System.currentTimeMillis());
				// commit writes synchronously, so the timestamp is stored before the sleep begins.
				editor.commit();
				
				try {
					Thread.sleep(TeltevikPrivateConfig.getInstance().intervalBetweenBackendSyncMillis);
				} catch (InterruptedException e) {
					Log.w(true, TAG, "Thread interrupted while waiting for next backend sync cycle", e);
					// An interrupt is the normal way this loop stops, used when forceInit replaces
					// the thread.
					break;
				}
			}
		} catch (Exception e) {
			Log.e(true, TAG, "Caught Exception in Backend Sync thread. It will be restarted soon", e);
		}
	}
	
	static void makeSureRunning() {
		Log.d(TAG, "Checking if the backend sync thread is running");
		// Requires forceInit to have run, since sInstance is dereferenced; a thread that ended
		// through an exception or an interrupt is replaced here.
		boolean running = sInstance.getThread().isAlive();
		
		if (!running) {
			Log.w(true, TAG, "Backend Sync thread was not running. Restarting it..");
			Thread t = new Thread(sInstance);
			t.setName(THREAD_NAME);
			sInstance.setThread(t);
			t.start();
		}
	}
}
