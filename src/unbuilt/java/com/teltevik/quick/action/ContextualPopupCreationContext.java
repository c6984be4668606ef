/*
 * Bundles the inputs for opening a phrase-contextual popup in public mutable fields and, during
 * construction, derives a new ContextualPopupStateHolder from them. The holder copies the values
 * once, so reassigning these fields later does not change it.
 */
package com.teltevik.quick.action;

import android.view.View;

import com.teltevik.TeltevikSuggestionSpan;
import com.teltevik.ITeltevikImageSpan;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;

import java.util.UUID;

public class ContextualPopupCreationContext {
	public Phrase phrase;
	public TeltevikSuggestionSpan suggestionSpan;
	public JsonParser parser;
	public ITeltevikImageSpan previousImageSpan;
	public ITeltevikImageSpan.IconSelectionOrigin selectionOrigin;
	public long startTimeUserInPopup;
	public UUID messageId;
	public View anchor;
	public ContextualPopupStateHolder popupStateHolder;
	
	
	public ContextualPopupCreationContext(Phrase phrase, TeltevikSuggestionSpan span, JsonParser parser, ITeltevikImageSpan previousSpan, ITeltevikImageSpan.IconSelectionOrigin selectionOrigin, long startTimeUserInPopup, UUID messageId, View anchor) {
		this.phrase = phrase;
		this.suggestionSpan = span;
		this.parser = parser;
		this.previousImageSpan = previousSpan;
		this.selectionOrigin = selectionOrigin;
		this.startTimeUserInPopup = startTimeUserInPopup;	
		this.messageId = messageId;
		this.anchor = anchor;
		// Must stay after the assignments above because initStateHolder reads phrase,
		// startTimeUserInPopup and selectionOrigin; a null phrase or origin makes it throw a
		// NullPointerException.
		initStateHolder();
	}



	private void initStateHolder() {
		popupStateHolder = new ContextualPopupStateHolder();
		popupStateHolder.popupOpenStartTime = this.startTimeUserInPopup;
		popupStateHolder.popupOrigin = this.selectionOrigin;
		popupStateHolder.previousScreen = "popup_open";
		// The origin's string representation is joined to "open" with no separator, so a
		// representation "tap" yields "tapopen".
		popupStateHolder.entryMethod = this.selectionOrigin.getStringRepresentation() + "open";
		popupStateHolder.phraseName = this.phrase.getName();
		
	}
}
