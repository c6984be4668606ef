/*
 * Logs an uncaught error, reports it to analytics when analytics is initialized, and then hands it
 * to whichever default handler was installed when this object was created, so normal crash
 * handling still follows.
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
	public void uncaughtException(Thread t, Throwable e) {
		Log.e(true, "UE", "Uncaught error!!", e);
		
        if(AnalyticsReporter.isInitialized()) {
            AnalyticsReporter.reportError(TeltevikConfiguration.Verbosity.Error, "", "Uncaught Exception in thread: " + t.getName(),
                    e, false);
        }
		mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
	}
}
