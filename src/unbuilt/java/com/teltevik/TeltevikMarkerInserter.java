/*
 * Marks phrases in a Spannable that a JsonParser maps to icons. The first method lowercases the
 * text, splits it into tokens and tries every run of consecutive tokens from each position; each
 * match gets a TeltevikSuggestionSpan and a TeltevikNonSelectedWordMarkerSpan for manual
 * suggestions. The second method scans regex matches and adds TeltevikSuggestionSpanForAutoreplace
 * spans. Both skip ranges that overlap an ITeltevikImageSpan. Existing spans that lie wholly
 * inside a new range are removed, while one that reaches past it blocks the new span. In the token
 * scan, TeltevikIgnorePhraseSpans block matches inside ignore phrases and are removed at the end.
 */
package com.teltevik;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.EditText;

import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds suggestion and word marker spans to words and phrases that can be replaced with Teltevik.
 * 
 */
class TeltevikMarkerInserter {

	private static final String TAG = "TeltevikMarkerInserter";

	public static final Map<Pattern, String> KEYWORDS = new HashMap<Pattern, String>();
	
	public static boolean sMapComplete = false;

	/**
	 * Adds suggestions based on the parsers keyword tree.
	 * @param spannable - The spannable to insert suggestions to.
	 */
	static boolean addSuggestionMarkersToText(
			final Spannable spannable,
			final ISuggestionDisplayer suggestionDisplayer,
			final JsonParser parser,
			final Context context) {

		// When the feature is off, the text is left untouched and false is returned.
		if (!TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled) return false;

		// Old markers are cleared first, except those overlapping an image span, so markers from
		// earlier text do not linger.
		removeAllSpansThatDoNotIntersectImageSpan(spannable, 0,
				spannable.length(), TeltevikSuggestionSpan.class);
		removeAllSpansThatDoNotIntersectImageSpan(spannable, 0,
				spannable.length(), ITeltevikWordMarkerSpan.class);

		// Locale.US keeps lowercasing, and thus lookups in the parser and the ignore set,
		// independent of the device locale.
		String messageText = spannable.toString().toLowerCase(Locale.US);
		// Splits at word boundaries and before each non-word character, so punctuation and spaces
		// become single tokens. Example: "hi, you" gives "hi", ",", " " and "you". The tokens join
		// back into the full text.
		String[] words = messageText.split("\\b|\\B(?=\\W)");

		boolean addedSpans = false;
		boolean ignorePhraseDetected = false;

		HashSet<String> ignorePhrasesSet = TeltevikPrivateConfig.getInstance().autoreplaceIgnorePhrases;

		int abs_start_index = 0;
		int abs_end_index = 0;
		String word;
		int phraseLength;

		// Allows N words plus the N-1 separators between them. Example: maxWordsInPhrase 3 gives 5
		// tokens, as in "a b c".
		int maxPhrase = TeltevikPrivateConfig.getInstance().maxWordsInPhrase
				+ TeltevikPrivateConfig.getInstance().maxWordsInPhrase - 1;

		int lengthSoFar = 0;
		int wordNumber = 0;
		// lengthSoFar is the current token's offset in the text, since the tokens concatenate back
		// to it.
		for (String orig_word : words) {
			word = orig_word;

			StringBuilder phraseBuilder = new StringBuilder(word);

			// Pass i covers the current token plus the i tokens after it; pass 0 is the token
			// alone.
			for (int i = 0; i < maxPhrase; i++) {
				abs_start_index = lengthSoFar;

				if (i > 0) {
					if (wordNumber + i < words.length)
						phraseBuilder.append(words[wordNumber + i]);
					else
						break;

					word = phraseBuilder.toString();
				}

				phraseLength = word.length();
				abs_end_index = abs_start_index + phraseLength;

				// Markers wholly inside an ignore phrase are removed. An ignore span is placed so
				// that later, shorter matches inside it find a bigger span and are skipped.
				if (ignorePhrasesSet.contains(word)) {
					removeAllSpansIfCompletelyInRange(spannable,
							abs_start_index, abs_end_index,
							TeltevikSuggestionSpan.class);
					removeAllSpansIfCompletelyInRange(spannable,
							abs_start_index, abs_end_index,
							ITeltevikWordMarkerSpan.class);

					ignorePhraseDetected = true;

					TeltevikIgnorePhraseSpan ignoreSpan = new TeltevikIgnorePhraseSpan();
					spannable.setSpan(ignoreSpan, abs_start_index, abs_end_index,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {

					final Phrase phrase = parser.getPhraseByName(word);

					if (phrase != null) {
						// Only the part to replace is marked, offset within the matched phrase.
						// Example: "good morning" at offset 10 with part "morning" at index 5
						// gives the range 15 to 22.
						int index_of_part_to_replace = phrase
								.getIndexOfPartToReplaceInPhrase();
						abs_start_index += index_of_part_to_replace;
						abs_end_index = abs_start_index
								+ phrase.getLengthOfPartToReplace();

						if (!isRangeIntersectImageSpan(spannable,
								abs_start_index, abs_end_index)) {
							// Skip the range if a span larger than it already exists.
							boolean biggerSpanExists = removeAllSpansIfCompletelyInRange(
									spannable, abs_start_index, abs_end_index,
									TeltevikIgnorePhraseSpan.class);
							biggerSpanExists |= removeAllSpansIfCompletelyInRange(
									spannable, abs_start_index, abs_end_index,
									TeltevikSuggestionSpan.class);
							biggerSpanExists |= removeAllSpansIfCompletelyInRange(
									spannable, abs_start_index, abs_end_index,
									ITeltevikWordMarkerSpan.class);

							if (!biggerSpanExists) {
								String originalWord = spannable
										.subSequence(abs_start_index,
												abs_end_index).toString();

								TeltevikSuggestionSpan ass = new TeltevikSuggestionSpan(
										phrase, suggestionDisplayer,
										originalWord);

								// The displayer must be an EditText here; its text size sizes the
								// marker.
								ITeltevikWordMarkerSpan awms = new TeltevikNonSelectedWordMarkerSpan(
										context, originalWord,
										((EditText) suggestionDisplayer).getTextSize());
								
								// The marker uses INCLUSIVE_INCLUSIVE, so text typed at its edges
								// widens it. The suggestion span uses EXCLUSIVE_EXCLUSIVE and does
								// not grow.
								spannable.setSpan(awms, abs_start_index,
										abs_end_index,
										Spanned.SPAN_INCLUSIVE_INCLUSIVE);
								spannable.setSpan(ass, abs_start_index,
										abs_end_index,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

								addedSpans = true;
							}
						}

					}
				}

			}

			wordNumber++;
			lengthSoFar += orig_word.length();
		}

		// Ignore spans act only as blockers during this scan, so all of them are removed
		// afterwards.
		if (ignorePhraseDetected) {
			removeAllSpansIfCompletelyInRange(spannable, 0, spannable.length(),
					TeltevikIgnorePhraseSpan.class);
		}

		return addedSpans;
	}

	/**
	 * Searches the text for keywords to replace, and marks them.
	 * 
	 * @param editable - The spannable to insert suggestions to.
	 */
	static boolean addSuggestionMarkersToText(Spannable editable,
			Pattern keywords, HashSet<String> ignorePhrases, JsonParser parser) {

		boolean addedSpans = false;

		// A null pattern means there are no keywords to match.
		if (keywords == null) {
			return false;
		}

		// A null ignore set is treated as empty.
		if (ignorePhrases == null) {
			ignorePhrases = new HashSet<String>();
		}

		Matcher matcher = keywords.matcher(editable);

		int start, end;
		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();

			// Only the lookup text is lowercased; start and end still index the original text.
			String word = matcher.group().toLowerCase(Locale.US);

			if (ignorePhrases.contains(word)) {
				continue;
			}

			final Phrase phrase = parser.getPhraseByName(word);

			if (phrase == null) {
        // No warning is logged when the parser reports keywords version 0.0.
        if (!parser.getKeywordsVersion().equalsIgnoreCase("0.0")){
            Log.w(true, TAG, "The word is set to be autoreplaced, but is not in the mapping. " + word
                    + ". parser version: " + parser.getKeywordsVersion());
        }
				continue;
			}

			// Narrows the match to the part to replace. Example: a match "good morning" at 3 with
			// part "morning" gives 8 to 15.
			int index_of_part_to_replace_in_word = word.indexOf(phrase
					.getPartToReplace());

			start = start + index_of_part_to_replace_in_word;
			end = start + phrase.getPartToReplace().length();

			if (isRangeIntersectImageSpan(editable, start, end)) {
				continue;
			}

			// Only suggestion and ignore spans are checked here, not word markers.
			boolean biggerSpanExists = removeAllSpansIfCompletelyInRange(
					editable, start, end, TeltevikSuggestionSpan.class);
			biggerSpanExists |= removeAllSpansIfCompletelyInRange(
					editable, start, end, TeltevikIgnorePhraseSpan.class);

			if (biggerSpanExists) {
				continue;
			}

			String originalWord = editable.subSequence(start, end).toString();

			TeltevikSuggestionSpan ass = new TeltevikSuggestionSpanForAutoreplace(
					phrase, null, originalWord);

			// An out-of-range span position is logged with the text, word and bounds, and the loop
			// goes on.
			try {
				editable.setSpan(ass, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			catch (IndexOutOfBoundsException exception){
				Log.e(true, TAG, "Error while setting suggestion span. Orig message: " + editable + ". to lower: " + editable.toString().toLowerCase(Locale.US) + ". Word: " + word + ". Start: " + start + ". End: " + end + ". Spannable length: " + editable.length() + ". Phrase: " + phrase);
			}

			addedSpans = true;
		}

		return addedSpans;
	}

	/**
	 * Removes all the spans that do not have an image intersect
	 * 
	 * @param editable
	 * @param start
	 * @param end
	 */
	private static <T> void removeAllSpansThatDoNotIntersectImageSpan(
			Spannable editable, int start, int end, Class<T> spanClass) {
		// Don't remove spans if an image exists.
		T[] existingSpans = editable.getSpans(start, end, spanClass);
		// Markers overlapping an image span are kept, because their text is already shown as an
		// image.
		for (T span : existingSpans) {
			RemoveSpanIfNotIntersectImageSpan(editable, span);
		}
	}

	private static <T> boolean removeAllSpansIfCompletelyInRange(
			Spannable editable, int start, int end, Class<T> spanClass) {
		// remove old keywordified spans
		boolean biggerSpanExists = false;
		// Returns true when an overlapping span of the class reaches past start or end; spans
		// wholly inside are removed. Example: for the range 5 to 9, a span 5 to 12 stays and gives
		// true, while a span 6 to 8 is removed.
		T[] existingSpans = editable.getSpans(start, end, spanClass);
		for (T span : existingSpans) {
			int spanStart = editable.getSpanStart(span);
			int spanEnd = editable.getSpanEnd(span);

			// check range bounds of existing span (if completely in range)
			if (spanStart >= start && spanEnd <= end) {
				editable.removeSpan(span);
			} else {
				biggerSpanExists = true;
			}
		}

		return biggerSpanExists;
	}

	private static void RemoveSpanIfNotIntersectImageSpan(Spannable editable,
			Object span) {
		// Find image span
		boolean spansIntersect = isSpanIntersectImageSpan(editable, span);

		if (!spansIntersect) {
			editable.removeSpan(span);
		}
	}

	private static boolean isSpanIntersectImageSpan(Spannable editable,
			Object span) {
		int spanStart = editable.getSpanStart(span);
		int spanEnd = editable.getSpanEnd(span);

		return isRangeIntersectImageSpan(editable, spanStart, spanEnd);
	}

	private static boolean isRangeIntersectImageSpan(Spannable editable,
			int spanStart, int spanEnd) {
		ITeltevikImageSpan imageSpans[] = editable.getSpans(spanStart, spanEnd,
				ITeltevikImageSpan.class);

		boolean spansIntersect = false;
		for (ITeltevikImageSpan imageSpan : imageSpans) {
			int imageSpanStart = editable.getSpanStart(imageSpan);
			int imageSpanEnd = editable.getSpanEnd(imageSpan);

			// A strict overlap test, so touching ranges do not count. Example: image 0 to 4 and
			// range 4 to 8 give 0 < 8 but not 4 > 4, so there is no intersection.
			if (imageSpanStart < spanEnd && imageSpanEnd > spanStart) {
				spansIntersect = true;
			}
		}

		return spansIntersect;
	}

}
