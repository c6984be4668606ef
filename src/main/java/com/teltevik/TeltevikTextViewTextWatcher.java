/*
 * Text watcher for a TeltevikTextView whose afterTextChanged detaches itself through the view,
 * runs its work, then reattaches, checking each time that the view handed back this same instance.
 */
package com.teltevik;

import android.content.Context;
import android.text.Editable;

public class TeltevikTextViewTextWatcher implements ITeltevikTextWatcher {

	private TeltevikTextView mTextView;

	private static final String TAG = "ATVTW";

	public TeltevikTextViewTextWatcher(Context context, TeltevikTextView textView) {

		this.mTextView = textView;
	}

	@Override
	public void afterTextChanged(Editable s) {
		try
		{
			Log.d(TAG, "ATC start");

			// While detached, edits made here would not call back into this watcher.
			ITeltevikTextWatcher watcher = mTextView.removeTheTeltevikTextWatcher();
			assertWatcherIsThis(watcher);
			s.length();
			
			watcher = mTextView.addTheTeltevikTextWatcher();
			assertWatcherIsThis(watcher);

			Log.d(TAG, "ATC end");
		}
		catch(Exception ex)
		{
			Log.e(true, TAG, "Caught an Exception in afterTextChanged", ex);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * A mismatch is only logged, not thrown.
	 */
	private void assertWatcherIsThis(ITeltevikTextWatcher watcher) {
			if ( !this.equals(watcher)) {
				Log.e(true, TAG, "Removed or added a text watcher which is not this");
			}
		}

}
