package com.teltevik.bugsnag.android;

import com.teltevik.Log;

/**
 * Sends Bugsnag log output to the Teltevik log under the "Bugsnag" tag, and warnings only to the
 * analytics error channel.
 */
public class Logger extends com.teltevik.bugsnag.Logger{

	@Override
	public void debug(String message) {
		Log.d("Bugsnag", message);
	}

	@Override
	public void info(String message) {
		Log.i("Bugsnag", message);
	}

	@Override
	public void warn(String message) {
		// Warnings are forwarded with no throwable attached.
		Log.eToGaOnly(true, "Bugsnag", message, null);
	}

	@Override
	public void warn(String message, Throwable t) {
		Log.eToGaOnly(true, "Bugsnag", message, t);
	}

}
