/*
 * Holds a detected phrase and the text it covered, and asks its ISuggestionDisplayer to show
 * suggestions when tapped, counting each such tap in AppData. When spawninSpan is set, taps are
 * forwarded to that span instead. setDismissEventTime records a dismissal's event time, so a click
 * carrying the same time is ignored rather than reopening suggestions.
 */
package com.teltevik;

import android.text.Editable;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.AppData;
import com.teltevik.data.Phrase;

/**
 * Holds the phrase that suggestions can be displayed for, and displays them when clicked.
 *
 */
public class TeltevikSuggestionSpan {

	private final static String TAG = "TeltevikSuggestionSpan";
	
	public Phrase phrase;	
	public ISuggestionDisplayer suggestionDisplayer;
	public String originalText;
	public TeltevikSuggestionSpan spawninSpan;
	
	private long mDismissEventTIme = -2;

	public TeltevikSuggestionSpan(Phrase phrase,
										   ISuggestionDisplayer suggestionDisplayer,
										   String originalText) {
		super();
		this.phrase = phrase;
		this.suggestionDisplayer = suggestionDisplayer;
		this.originalText = originalText;		
	}

	public void onClick(long eventTime, Editable text) {
		try {
			if (mDismissEventTIme == eventTime){
				return;
			}
			
			int start = text.getSpanStart(TeltevikSuggestionSpan.this);

			// A negative start means this span is no longer in the text, so the click is ignored.
			if (start < 0) {
				return;
			}

			if (spawninSpan == null) {
				AppData.incrementInt("manual_taps_count_times");
				suggestionDisplayer.displaySuggestions(
						TeltevikSuggestionSpan.this,
						TeltevikPhraseReplacementData.getDataParser(), ITeltevikImageSpan.IconSelectionOrigin.ContextualManual);
			}
			else{
				// The forwarded call applies the same dismiss-time and in-text checks on the
				// target span.
				spawninSpan.onClick(eventTime, text);
			}
			
		} catch (Throwable ex) {
			// Any exception is logged, so tap handling never throws to the caller.
			Log.e(true, TAG, "Caught Exception in onClick", ex);
		}
	}
	
	public void setDismissEventTime(long eventTime){
		mDismissEventTIme = eventTime;
	}
}
