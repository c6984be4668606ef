/*
 * Holds the phrase and icon data behind an icon in text and hands a click on it to an
 * IIconInfoDisplayer. TeltevikTextView.onSingleTap finds this span under a tap and calls onClick,
 * which leads back to that view's displayIconInfo.
 */
package com.teltevik;

import android.view.View;

import com.teltevik.data.Phrase;

class TeltevikIconInfoSpan {
	
	private final static String TAG = "TeltevikIconInfoSpan";
	
	private IIconInfoDisplayer mIconInfoDisplayer;
	private Phrase mPhrase;
	private IconData mIconData;
	
	public TeltevikIconInfoSpan(Phrase phrase, IconData iconData,
			IIconInfoDisplayer iconInfoDisplayer) {
		
		setPhrase(phrase);
		mIconInfoDisplayer = iconInfoDisplayer;
		mIconData = iconData;
	}
	
	public void onClick(View widget)
	{
		try
		{
			// Passes itself so the displayer can read the phrase and icon data and find where the
			// span sits in the text; exceptions are logged, not rethrown, so a failing display
			// never escapes the click.
			mIconInfoDisplayer.displayIconInfo(this);
		}
		catch(Exception ex)
		{
			Log.e(true, TAG, "Caught excedption in onClick", ex);
		}
	}

	/**
	 * @return the phrase
	 */
	public Phrase getPhrase() {
		return mPhrase;
	}

	/**
	 * @param phrase the phrase to set
	 */
	public void setPhrase(Phrase phrase) {
		this.mPhrase = phrase;
	}

	/**
	 * @return the iconData
	 */
	public IconData getIconData() {
		return mIconData;
	}

	/**
	 * @param mIconData the iconData to set
	 */
	public void setIconData(IconData mIconData) {
		this.mIconData = mIconData;
	}

	
	
}
