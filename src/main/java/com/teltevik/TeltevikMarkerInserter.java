/*
 * Scans a Spannable's lowercased text as a run of word and separator tokens. From each token it
 * tries windows of growing length against phrase sets and places spans over matches, with offsets
 * taken from summed token lengths so they index the original Spannable directly. A match that
 * overlaps a TeltevikImageSpan is skipped. Spans lying wholly inside a new match are removed
 * first, so longer matches replace shorter ones, while an existing longer span blocks a shorter
 * new one.
 */
package com.teltevik;

import android.text.Spannable;

import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.data.Phrase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Finds known phrases in a Spannable and marks them with suggestion (and word marker) spans, never
 * over an TeltevikImageSpan.
 */
class TeltevikMarkerInserter {

	public final static Map<Pattern, String> KEYWORDS = new HashMap<Pattern, String>();
	public static boolean sMapComplete = false;
	private static final String TAG = "TeltevikMarkerInserter";

	/**
	 * Places a word marker span and a suggestion span, both bound to the given displayer, over
	 * matches of the parser's substitution phrases; markers from earlier runs are cleared first,
	 * except those overlapping image spans.
	 */
	static boolean addSuggestionMarkersToText(
			Spannable s, ISuggestionDisplayer suggestionDisplayer, ITeltevikDataParser parser
	){

		//NOTE: this code is basically the same as the second overloaded function below, the difference is 
		//that here we call the function that gets the phrases to search, and we also add a word marker span
		//next to the TeltevikSuggestionSpan for the current phrase.
		
		removeAllSpansThatDoNotIntersectImageSpan(s, 0, s.length(), TeltevikSuggestionSpan.class);
		removeAllSpansThatDoNotIntersectImageSpan(s, 0, s.length(), TeltevikWordMarkerSpan.class);
		
		HashSet<String> phrases = parser.getPositivePhrasesForSubstitution();

		String origMessage = s.toString();
		String toLower = origMessage.toLowerCase(Locale.US);
		// Splits at word boundaries and between consecutive non-word characters, so "ice cream!"
		// yields "ice", " ", "cream", "!"; the tokens joined back give the whole string.
		String[] split = toLower.split("\\b|\\B(?=\\W)");

		boolean changesMade = false;
		int wordNumber = 0;
		int i = 0;
		String word; 
		StringBuilder wordBuilder;

		String origWord;
		int start = 0;
		int end = 0;
		int lengthSoFar = 0;

		Phrase phrase;
		TeltevikSuggestionSpan ass;
		TeltevikWordMarkerSpan bcs;

		int indexOfTheKeywordInTheMessage = 0;
		// Counts tokens, not words: a phrase of N words with single separators spans N words plus
		// N-1 separators, so a config value of 3 allows windows of up to 5 tokens.
		int maxWordsInPhrase = TeltevikPrivateConfig.getInstance().maxWordsInPhrase + TeltevikPrivateConfig.getInstance().maxWordsInPhrase - 1;
		for (String str : split) {

			origWord = str; i = 0;
			wordBuilder = new StringBuilder(str);

			// i is the number of tokens in the window starting at the current token; each pass
			// appends one more, so longer candidates are tried after shorter ones.
			while (i++ < maxWordsInPhrase)
			{
				
				start = lengthSoFar;
				
				if (i > 1)
				{
					if (wordNumber + i - 1 < split.length)
					{
						wordBuilder.append(split[wordNumber + i - 1]);
						word = wordBuilder.toString();
					}
					else
					{
						break;
					}
				}
				else
				{
					word = str;
				}

				end = lengthSoFar + word.length();

				// Only the matched part gets spans: for window "my dog" whose phrase part is
				// "dog", indexOf gives 3, so the span covers lengthSoFar+3 to lengthSoFar+6.
				if (phrases.contains(word)) {
					
					phrase = parser.getPositivePhraseForSubstitutionWithLongestReplacement(word);
					indexOfTheKeywordInTheMessage = word.indexOf(phrase.getPartToReplace());
					start = start + indexOfTheKeywordInTheMessage;
					end = start + phrase.getPartToReplace().length();

					if (!isRangeIntersectImageSpan(s, start, end)) {
					
						boolean spanBiggerThanRangeToAddExists = false;


						// |= runs both removals even after the flag is true. Example: "ice" marked
						// at 0-3, then window "ice cream" removes it and marks 0-9; the later
						// window "cream" at 4-9 meets the 0-9 span and adds nothing.
						spanBiggerThanRangeToAddExists |= removeAllSpansIfCompletelyInRange(s, start, end, TeltevikSuggestionSpan.class);
						
						spanBiggerThanRangeToAddExists |= removeAllSpansIfCompletelyInRange(s, start, end, TeltevikWordMarkerSpan.class);



						if (!spanBiggerThanRangeToAddExists) {
							
							bcs = new TeltevikWordMarkerSpan();
							ass = new TeltevikSuggestionSpan(phrase, suggestionDisplayer);
							s.setSpan(bcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							s.setSpan(ass, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
							changesMade = true;
						}
					}
				}
			}
			
			

			lengthSoFar += origWord.length();

			wordNumber++;
		}

		return changesMade;
	}
	
	/**
	 * Takes the phrase sets from the caller, adds only suggestion spans with no displayer and no
	 * word markers, and does not clear existing spans first; ignore phrases are checked before
	 * phrases, so a window in both becomes an ignore span.
	 */
	static boolean addSuggestionMarkersToText(
			Spannable s, HashSet<String> phrases, HashSet<String> ignorePhrases, ITeltevikDataParser parser
	){
		
		

		String toLower = s.toString().toLowerCase(Locale.US);
		String[] split = toLower.split("\\b|\\B(?=\\W)");

		boolean changesMade = false;
		int wordNumber = 0;
		int i = 0;
		String word; 
		StringBuilder wordBuilder;

		String origWord;
		int start = 0;
		int end = 0;
		int lengthSoFar = 0;

		Phrase phrase;
		TeltevikSuggestionSpan ass;
		
		boolean spanBiggerThanRangeToAddExists;

		int indexOfTheKeywordInTheMessage = 0;
		int maxWordsInPhrase = TeltevikPrivateConfig.getInstance().maxWordsInPhrase + TeltevikPrivateConfig.getInstance().maxWordsInPhrase - 1;
		for (String str : split) {

			origWord = str; i = 0;
			wordBuilder = new StringBuilder(str);

			while (i++ < maxWordsInPhrase)
			{
				
				start = lengthSoFar;
				
				if (i > 1)
				{
					if (wordNumber + i - 1 < split.length)
					{
						wordBuilder.append(split[wordNumber + i - 1]);
						word = wordBuilder.toString();
					}
					else
					{
						break;
					}
				}
				else
				{
					word = str;
				}

				end = lengthSoFar + word.length();

				// Ignore spans cover the whole window, since start is not shifted by a keyword
				// index here.
				if (ignorePhrases.contains(word))
				{
					
					phrase = new Phrase(word, word);

					if (!isRangeIntersectImageSpan(s, start, end)) {
					
						spanBiggerThanRangeToAddExists = false;

						spanBiggerThanRangeToAddExists = 
							removeAllSpansIfCompletelyInRange(
								s,
								start,
								end,
								TeltevikSuggestionSpan.class
							)
						;


						if (!spanBiggerThanRangeToAddExists) {
							
							ass = new TeltevikSuggestionSpan(phrase, null);
							ass.setIgnoreSpan();
							try {
							
								s.setSpan(ass, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							catch (IndexOutOfBoundsException ex)
							{
								Log.e(true, TAG,
									"Error while setting ignore suggestion span. Orig message: " + s +
									". to lower: " + toLower +
									". Word: " + word +
									". Start: " + start +
									". End: " + end +
									". Spannable length: " + s.length() +
									". Phrase: " + phrase
								);
							}
		
							changesMade = true;
						}
					}
				}
				
				else if (phrases.contains(word)) {
					
					phrase = parser.getPositivePhraseForSubstitutionWithLongestReplacement(word);
					
					// A window found in the set but with no parser entry falls back to a Phrase
					// built from the window text.
					if (phrase == null) {
						phrase = new Phrase(word, word);
					}
					
					indexOfTheKeywordInTheMessage = word.indexOf(phrase.getPartToReplace());
					start = start + indexOfTheKeywordInTheMessage;
					end = start + phrase.getPartToReplace().length();

					if (!isRangeIntersectImageSpan(s, start, end)) {
					
						spanBiggerThanRangeToAddExists = false;


						spanBiggerThanRangeToAddExists |= removeAllSpansIfCompletelyInRange(s, start, end, TeltevikSuggestionSpan.class);
						



						if (!spanBiggerThanRangeToAddExists) {
							
							ass = new TeltevikSuggestionSpan(phrase, null);
							try {
							
								s.setSpan(ass, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							catch (IndexOutOfBoundsException ex)
							{
								Log.e(true, TAG,
									"Error while setting suggestion span. Orig message: " + s +
									". to lower: " + toLower +
									". Word: " + word +
									". Start: " + start +
									". End: " + end +
									". Spannable length: " + s.length() +
									". Phrase: " + phrase
								);
							}
		
							changesMade = true;
						}
					}
				}
			}
			
			

			lengthSoFar += origWord.length();

			wordNumber++;
		}

		return changesMade;
	}

	
	/**
	 * Drops each span of the type returned for the range unless it overlaps a TeltevikImageSpan,
	 * so markers over icons survive a rescan.
	 */
	private static <T> void removeAllSpansThatDoNotIntersectImageSpan(Spannable s, int start, int end, Class<T> type)
	{

		T[] spans = s.getSpans(start, end, type);
		for (T span : spans) {
			
			RemoveSpanIfNotIntersectImageSpan(s, span);
		}

	}
	
	/**
	 * Removes returned spans lying within start..end, both edges included, and returns true if any
	 * returned span reaches outside the range, which callers read as a larger match already
	 * present.
	 */
	private static <T> boolean removeAllSpansIfCompletelyInRange(Spannable s, int start, int end, Class<T> type)
	{
		boolean spanBiggerThanRangeExists = false;
		T[] spans = s.getSpans(start, end, type);

		for (T span : spans) {

			if (s.getSpanStart(span) >= start  && s.getSpanEnd(span) <= end)
			{
				s.removeSpan(span);
			}

			else {
				
				spanBiggerThanRangeExists = true;
			}
		}

		return spanBiggerThanRangeExists;
	}

	private static void RemoveSpanIfNotIntersectImageSpan(Spannable s, Object o) {


		boolean spansIntersect = isSpanIntersectImageSpan(s, o);

		if (!spansIntersect)
		{
			s.removeSpan(o);
		}
	}

	private static boolean isSpanIntersectImageSpan(Spannable s, Object o) {
		
		int start = s.getSpanStart(o);
		int end   = s.getSpanEnd(o);
		
		return isRangeIntersectImageSpan(s, start, end);
	}
	
	/**
	 * Strict overlap test: an image span ending exactly where the range starts does not count,
	 * e.g. image 5-6 against range 6-9 fails isEnd > start (6 > 6).
	 */
	private static boolean isRangeIntersectImageSpan(Spannable s, int start, int end) {
		
		int isStart, isEnd;
		
		boolean spansIntersect = false;

		TeltevikImageSpan[] imageSpans = s.getSpans(start, end, TeltevikImageSpan.class);

		for (TeltevikImageSpan is : imageSpans)
		{
			isStart = s.getSpanStart(is);
			isEnd = s.getSpanEnd(is);
			if (isStart < end && isEnd > start)
			{
				// The span does intersect.

				spansIntersect = true;
			}
		}
	
		return spansIntersect;
	}
	
	
}
