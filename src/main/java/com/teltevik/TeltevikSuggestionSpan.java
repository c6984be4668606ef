/*
 * Marks a matched phrase in text and hands a click on it to an ISuggestionDisplayer along with the
 * shared data parser; TeltevikMarkerInserter creates these spans and flags ignore spans through
 * setIgnoreSpan.
 */
package com.teltevik;

import android.view.View;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.Phrase;

class TeltevikSuggestionSpan {
	
	private final static String TAG = "TeltevikSuggestionSpan";
	
	private ISuggestionDisplayer mSuggestionDisplayer;
	private Phrase mPhrase;
	private boolean mIsIgnoreSpan;
	/**
	 * Set by the three-argument constructor; the two-argument one leaves it null.
	 */
	public String originalText;
	
	public TeltevikSuggestionSpan(Phrase phrase, ISuggestionDisplayer suggestionDisplayer) {
		
		setPhrase(phrase);
		setSuggestionDisplayer(suggestionDisplayer);
		mIsIgnoreSpan = false;
	}

	public TeltevikSuggestionSpan(Phrase phrase,
										   ISuggestionDisplayer suggestionDisplayer,
										   String originalText) {
		this(phrase, suggestionDisplayer);
		this.originalText = originalText;		
	}
	
	public void onClick(View widget)
	{
		try
		{
			// Exceptions are logged and swallowed so a failing popup never escapes the click.
			getSuggestionDisplayer().displaySuggestions(this, TeltevikPhraseReplacementData.getDataParser());
		}
		catch(Exception ex)
		{
			Log.e(true, TAG, "Caught Exception in onClick", ex);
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
	 * @return the suggestionDisplayer
	 */
	public ISuggestionDisplayer getSuggestionDisplayer() {
		return mSuggestionDisplayer;
	}

	/**
	 * @param mSuggestionDisplayer the suggestionDisplayer to set
	 */
	private void setSuggestionDisplayer(ISuggestionDisplayer mSuggestionDisplayer) {
		this.mSuggestionDisplayer = mSuggestionDisplayer;
	}
	
	/**
	 * The flag can only be set; no method in this class clears it.
	 */
	public void setIgnoreSpan() {
		mIsIgnoreSpan = true;
	}
	
	public boolean isIgnoreSpan() {
		return mIsIgnoreSpan;
	}

}
