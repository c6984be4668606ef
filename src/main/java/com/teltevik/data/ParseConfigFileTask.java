/*
 * Builds a new TeltevikPrivateConfig on a background thread and installs it on the main thread
 * once done. A failed or null build is only logged, and the current instance stays in use.
 */
package com.teltevik.data;

import android.os.AsyncTask;

import com.teltevik.Log;

public class ParseConfigFileTask extends AsyncTask<Void, Void, TeltevikPrivateConfig> {
	private static final String TAG = "ParseConfigFileTask";

	@Override
	protected TeltevikPrivateConfig doInBackground(Void... params) {
		// Stays null if createNewInstance throws, and onPostExecute treats null as a failure.
		TeltevikPrivateConfig result = null;
		try {
			
			Log.i(TAG, "Parsing config file");

			result = TeltevikPrivateConfig.createNewInstance();

			Log.i(TAG, "Finished parsing Keywords file");
		} catch (Exception ex) {
			Log.e(true,TAG, "Caught exception in doInBackground", ex);
		}
		return result;
	}

	@Override
	protected void onPostExecute(TeltevikPrivateConfig result) {
		try {
			Log.i(TAG, "Switching configs");
			if (result == null) {
				Log.e(true, TAG, "parser is null");
			} else {
				// Reached only with a non-null result, so a failed build never replaces the
				// current config.
				TeltevikPrivateConfig.setNewInstance(result);
			}
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught exception in onPostExecute", ex);
		}
	}
}
