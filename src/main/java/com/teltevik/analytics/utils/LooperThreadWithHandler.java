/*
 * A HandlerThread whose Handler is built on the thread itself once its Looper is prepared. Other
 * threads get that Handler through handler(), which blocks until it exists. Any Throwable that
 * escapes the looper is logged and kills the process.
 */
package com.teltevik.analytics.utils;

import android.os.Handler;
import android.os.HandlerThread;

import com.teltevik.Log;

public class LooperThreadWithHandler extends HandlerThread {
	private static final String TAG = "TeltevikLooperThreadWithHandler";
	
	private Handler handler;
	
	public LooperThreadWithHandler(String name) {
		super(name);
	}
	
	public LooperThreadWithHandler(String name, int priority) {
		super(name, priority);
	}
	
	@Override
	public void run() {
		try {
			super.run();
		} catch (Throwable t) {
			Log.eToGaOnly(true, TAG, "Uncaught error in thread: " + getName(), t);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	@Override
	protected void onLooperPrepared(){
		synchronized (this) {
			handler = new Handler();
			try {
				notifyAll();
			} catch (Throwable e) {
				Log.eToGaOnly(true, TAG, "Caught Exception while notifying all", e);
			}
		}
	}
	
	private void waitForReady(){
		// The inner null check runs under the same monitor as onLooperPrepared, so the notifyAll
		// cannot slip in before wait(). An interrupt is only logged and the loop waits again, and
		// this blocks indefinitely if start() was never called.
		while (handler == null){
			synchronized (this) {
				try {
					if (handler == null) {
						wait();
					}
				} catch (InterruptedException e) {
					Log.eToGaOnly(true, TAG, "Failed while waiting for singleton thread ready. ", e);
				}
			}
		}
	}
	
	public Handler handler(){
		waitForReady();
		return handler;
	}

}
