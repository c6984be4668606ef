/*
 * Reports any uncaught throwable to the log and, once analytics is initialized, as an error event,
 * then passes it on to the handler that was the default when this one was built.
 */
package com.teltevik.data;

import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter;

class TeltevikCustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
	
	public TeltevikCustomExceptionHandler() {
		mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable thr) {
		Log.e(true, "UE", "Uncaught error!!", thr);
		if (AnalyticsReporter.isInitialized()) {
			AnalyticsReporter.reportError(TeltevikConfiguration.Verbosity.Error, "", "Uncaught Exception in thread: " + thread.getName(), thr, false, true);
		}
		mDefaultUncaughtExceptionHandler.uncaughtException(thread, thr);
	}

}
