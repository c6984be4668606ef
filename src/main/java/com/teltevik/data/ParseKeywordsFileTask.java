/*
 * Runs the keywords parse on a background thread and hands the resulting parser to
 * TeltevikPhraseReplacementData on the UI thread. doInBackground calls parseData with the storage
 * manager and update flag given to the constructor. onPostExecute installs the parser only when it
 * is non-null, so a failed parse keeps the current parser in place.
 */
package com.teltevik.data;

import android.os.AsyncTask;

import com.teltevik.Log;

/**
 * Call keywords parse and after done parsing call TeltevikPhraseReplacementData.setNewParser(result);
 * This class is used as a helper to make the parsing work asynchronous
 */
public class ParseKeywordsFileTask extends AsyncTask<Void, Void, ITeltevikDataParser>{
	private final static String TAG = "ParseKeywordsFileTask";
	private TeltevikStorageManager mStorageManager;
	private boolean mResultOfUpdate;
	
	public ParseKeywordsFileTask(TeltevikStorageManager storageManager, boolean resultOfUpdate) {
		super();
		this.mStorageManager = storageManager;
		this.mResultOfUpdate = resultOfUpdate;
	}

	@Override
	protected ITeltevikDataParser doInBackground(Void... params) {
		ITeltevikDataParser result = null;
		try{
			Log.i(TAG, "Parsing Keywords file");
			result = TeltevikPhraseReplacementData.parseData(mResultOfUpdate, mStorageManager);
			Log.i(TAG, "Finished parsing Keywords file");
		}catch(Exception ex){
			Log.e(true,TAG, "Caught exception in doInBackground", ex);
		}
		// An exception in parseData leaves result null, and onPostExecute then only logs it.
		return result;
	}
	
	@Override
	protected void onPostExecute(ITeltevikDataParser result) {
		try{
			Log.i(TAG, "Switching parser in the TeltevikPhraseReplacementData");
			if(result == null){
				Log.e(true,TAG,"parser is null");
			}else{
				TeltevikPhraseReplacementData.setNewParser(result);
			}
		}catch(Exception ex){
			Log.e(true,TAG, "Caught exception in onPostExecute", ex);
		}
	}
}
