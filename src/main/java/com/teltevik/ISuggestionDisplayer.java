/*
 * Contract for displaying the suggestions of a span, given a data parser.
 */
package com.teltevik;

import com.teltevik.data.ITeltevikDataParser;

interface ISuggestionDisplayer 
{
	void displaySuggestions(TeltevikSuggestionSpan span, ITeltevikDataParser dataParser);
}
