package com.teltevik;

import com.teltevik.data.Phrase;

/**
 * We use this to differentiate between auto-replacement and manual suggestions.
 *
 */
public class TeltevikSuggestionSpanForAutoreplace extends TeltevikSuggestionSpan{

	/**
	 * Made by the keyword matcher with no displayer, so it carries a null suggestionDisplayer.
	 */
	public TeltevikSuggestionSpanForAutoreplace(Phrase phrase,
			ISuggestionDisplayer suggestionDisplayer, String originalText) {
		super(phrase, suggestionDisplayer, originalText);
	}
}
