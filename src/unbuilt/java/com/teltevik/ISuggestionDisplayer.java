package com.teltevik;

import com.teltevik.data.JsonParser;

/**
 * Shows the icon suggestions for a suggestion span from a parsed response.
 */
interface ISuggestionDisplayer {
    /**
     * Display the suggestion list according to the given parser
     * 
     * @param span
     *            The span the suggestions are for
     * @param parser
     *            A response of suggestions
     * @param origin
     *            Where the suggestion came from.(message list for example).
     */
    void displaySuggestions(TeltevikSuggestionSpan span, final JsonParser parser, ITeltevikImageSpan.IconSelectionOrigin origin);
}
