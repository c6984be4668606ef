/*
 * Watches edits to a TeltevikEditText through Android's TextWatcher callbacks, which arrive in the
 * order beforeTextChanged, onTextChanged, afterTextChanged for each change, and carries state
 * between them in fields. beforeTextChanged records whether a deletion cuts into an icon (image
 * span) or removes exactly a word marker span. onTextChanged records the inserted range and flags
 * repeated reports of identical text. afterTextChanged detaches the watcher, repairs spans from
 * that recorded state, re-runs marker insertion, acts on a suggestion span at the cursor according
 * to the configured suggestion mode, may show a tutorial popup around that word, then reattaches
 * the watcher.
 */
package com.teltevik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.teltevik.TeltevikTutorialView.onTutorialWindowSingleTapConfirmed;
import com.teltevik.ITeltevikImageSpan.IconSelectionOrigin;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.AnalyticsReporter.EditTextTutorialAction;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.contextual.ContextualPopup;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.AppData;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;

import java.util.ArrayList;

public class TeltevikEditTextTextWatcher implements ITeltevikTextWatcher {

	private static final String TAG = "TeltevikEditTextTextWatcher";
	/**
	 * The Editable last handed to afterTextChanged; later read by takeCareOfTeltevikSpanDeletions
	 * and calculateMarkedWordRect, so it is only valid once afterTextChanged has run.
	 */
	private Editable mEditable;
	/**
	 * Suggestion span at the cursor chosen in afterTextChanged; reset to null at the start of each
	 * pass and read by the tap handler and cancelTutorial while the tutorial is open.
	 */
	private TeltevikSuggestionSpan mTeltevikSuggestionSpanForTutorial;
	private TeltevikEditText mMessageEditor;
	/**
	 * Icon span whose text a deletion reaches into, captured in beforeTextChanged;
	 * afterTextChanged then deletes all the text still under it.
	 */
	private ITeltevikImageSpan mImageSpanToRemove;
	private CharSequence mTextBelowImageSpan;
	/**
	 * Marker span whose exact range a pure deletion removes; its text is kept in
	 * mTextBelowMarkerSpan and its start in mMarkerSpanToRemoveStart so afterTextChanged can put
	 * back all but the last character.
	 */
	private ITeltevikWordMarkerSpan mMarkerSpanToRemove;
	private CharSequence mTextBelowMarkerSpan;
	private int mMarkerSpanToRemoveStart;
	/**
	 * Offset just before the end of a removed marker; if the next change inserts the same-length
	 * text exactly here, that insertion is treated as the keyboard re-adding the deleted word.
	 */
	private int mPlaceToWatchOutForReAddingDeletedTextBelowMarkerSpan;
	/**
	 * The sequence given to beforeTextChanged; afterTextChanged compares it by identity so
	 * recorded deletion state is only applied to the same Editable.
	 */
	private CharSequence textBeforeTextChange;

	private int mTextToRemoveStart;
	/**
	 * Restored marker text to delete again once the keyboard re-inserts the whole word right after
	 * it; mTextToRemoveStart is where the restored copy begins.
	 */
	private CharSequence mTextToRemove;

	/**
	 * Set by onTextChanged when the text equals the previous report, telling afterTextChanged to
	 * skip the whole pass.
	 */
	private boolean mDuplicateChangeReported;
	private String mPreviousTextReported;

	private int mNewTextStart;
	private int mNewTextEnd;
	private String mNewText;
	/**
	 * True after a single typed space left the popup open, so only the first space in a row does
	 * that; any later pass that reaches the main flow clears it.
	 */
	private boolean mLeftPopupOpenDueToSpace;
	private TeltevikTutorialView mTutorialView;
	private TeltevikTutorialPopupWindow mTutorialWindow;
	/**
	 * The suggestion span lying exactly under the image span being deleted
	 */
	private TeltevikSuggestionSpan mSuggestionSpanForTheReplacedImage;
	/**
	 * Screen rectangle around the tutorial word, padded and with the status bar removed; null when
	 * the editor cannot give text positions.
	 */
	private Rect mMarkedWordRect;

	/**
	 * Inflates the tutorial view and wires its close button and tap handler; any failure is only
	 * logged, so later code may find mTutorialView unset.
	 */
	public TeltevikEditTextTextWatcher(TeltevikEditText messageEditor) {
		mMessageEditor = messageEditor;
		try {
			LayoutInflater inflater = (LayoutInflater) mMessageEditor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mTutorialView = (TeltevikTutorialView) inflater
					.inflate(R.layout.teltevik_contextual_suggestions_tutorial, null);
			Button closeTutorialButton = (Button) mTutorialView.findViewById(R.id.teltevik_tutorial_close_button);
			// Depending on the tutorial view's own host check, either the close button is hidden,
			// or the settings text is hidden and the close button cancels the tutorial.
			if (mTutorialView.isNimbuzz()) {
				Log.d(TAG, "Nimbuzz detected");
				closeTutorialButton.setVisibility(View.GONE);
			} else {
				Log.d(TAG, "Showing regular tutorial");
				View disableText = mTutorialView.findViewById(R.id.teltevik_tutorail_settings_text);
				disableText.setVisibility(View.GONE);

				closeTutorialButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							cancelTutorial();
						} catch (Throwable ex) {
							Log.e(true, TAG, "Caught Exception in onClick", ex);
						}
					}
				});
			}

			// Returns true when the tap is consumed. A tap outside the highlight cancels the
			// tutorial only if closeTutorialOnClickAnywhere is set; a tap inside dismisses it and
			// opens the suggestions for the highlighted phrase as a manual contextual selection.
			mTutorialView.setOnTutorialWindowSingleTapConfirmed(new onTutorialWindowSingleTapConfirmed() {

				@Override
				public boolean tutorialWindowSingleTapConfirmed(boolean inHighlightedArea) {
					try {
						// Taps while no tutorial is visible are passed on untouched.
						if (mTutorialWindow == null || !mTutorialWindow.isShowing()) {
							return false;
						}
						if (!inHighlightedArea) {
							if (TeltevikPrivateConfig.getInstance().closeTutorialOnClickAnywhere) {
								cancelTutorial();
								return true;
							}
							return false;
						}

						mTutorialWindow.dismiss();
						if (mTeltevikSuggestionSpanForTutorial != null) {
							mMessageEditor.displaySuggestions(mTeltevikSuggestionSpanForTutorial,
									TeltevikPhraseReplacementData.getDataParser(),
									IconSelectionOrigin.ContextualManual);
							GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Statistics",
									"Tutorial Phrase Clicked", "tutorial display number: "
											+ AppData.getInt("edit_text_tutorial_showed_times") + ", phrase: "
											+ mTeltevikSuggestionSpanForTutorial.phrase.getPhraseSubPhraseString(), 0L);
							AnalyticsReporter.reportEditTextTutorialEvent(EditTextTutorialAction.phraseClicked,
									mMessageEditor.getMessageId(), mTeltevikSuggestionSpanForTutorial.phrase,
									AppData.getInt("edit_text_tutorial_showed_times"));
							return true;
						} else {
							return false;
						}
					} catch (Throwable ex) {
						Log.e(true, TAG, "Caught Exception in highlightedEllipseSingleTapConfirmed", ex);
						return false;
					}
				}
			});
		} catch (Throwable ex) {

			Log.e(true, TAG, "Caught an Exception while creating edit text text watcher");
		}

	}

	@Override
	public void afterTextChanged(Editable editable) {

		// The state from beforeTextChanged and onTextChanged is left as it was, and open popups
		// are neither dismissed nor refreshed.
		if (mDuplicateChangeReported) {
			Log.v(TAG, "Duplicate text change reported. Ignoring.");
			return;
		}

		boolean watcherDetached = false;
		try {
			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			// With suggestions disabled under debugPerformance, all three callbacks return early,
			// so no span handling runs.
			if (!config.contextualIconSuggestionsEnabled && config.debugPerformance) {
				return;
			}
			Log.d(TAG, "in after text changed");
			if (mImageSpanToRemove != null) {
				Log.d(TAG, "afterTextChanged: "
						+ (editable.getSpanStart(mImageSpanToRemove) >= 0 ? "true" : "false"));
			}

			mEditable = editable;
			mTeltevikSuggestionSpanForTutorial = null;

			long startTime = System.currentTimeMillis();

			// Single-character inserts can leave the current popup open. Example: after "good" a
			// space returns here and sets the flag; a second space skips this switch because the
			// flag is set, clears it below and dismisses popups. Characters listed in
			// leaveAutoPopupOpenCharacters also return early, but clear the flag.
			if (mNewText != null && !mLeftPopupOpenDueToSpace) {
				switch (mNewText.length()) {
					case 1:
						if (mNewText.charAt(0) == ' ') {
							Log.v(TAG, "Found a first space after a phrase, leaving the popup as is.");
							mLeftPopupOpenDueToSpace = true;
							return;
						}
						if (config.leaveAutoPopupOpenCharacters.contains(mNewText.subSequence(0, 1))) {
							Log.v(TAG, "Found a special character, leaving the popup as is.");
							mLeftPopupOpenDueToSpace = false;
							return;
						}
						break;
					// A two-char insert counts only when it is one surrogate pair, i.e. a single
					// supplementary code point such as an emoji, and that pair is in the list.
					case 2:
						if (Character.isSurrogatePair(mNewText.charAt(0), mNewText.charAt(1))
								&& config.leaveAutoPopupOpenCharacters.contains(mNewText.subSequence(0, 2))) {
							Log.v(TAG, "Found a special surrogate pair, leaving the popup as is.");
							mLeftPopupOpenDueToSpace = false;
							return;
						}
					default:
						break;
				}
			}

			mLeftPopupOpenDueToSpace = false;
			boolean shouldDismissExistingContextualPopup = true;
			// The watcher is detached so the deletions, insertions and span changes made below do
			// not re-enter these callbacks; watcherDetached tells the catch block to reattach it.
			ITeltevikTextWatcher watcher = mMessageEditor.removeTheTeltevikTextWatcher();
			watcherDetached = true;
			assertWatcherIsThis(watcher);

			// Identity check: the deletion state recorded in beforeTextChanged is used only when
			// it came from this same Editable.
			if(editable == textBeforeTextChange) {
				Log.d(TAG, "Start take care of span deletions");
				takeCareOfTeltevikSpanDeletions(editable);
				Log.d(TAG, "End take care of span deletions");
			}

			// Empty text skips marker insertion and the tutorial, but popups are still dismissed
			// below.
			if (mEditable.length() > 0) {

				long startTime2 = System.currentTimeMillis();
				JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
				Log.d(TAG, "Start add markers");
				TeltevikMarkerInserter.addSuggestionMarkersToText(mEditable, mMessageEditor, parser,
						mMessageEditor.getContext());
				Log.d(TAG, "End add markers");
				AnalyticsReporter.ReportTiming(Verbosity.Statistical, startTime2, "Performance", "Phrase Highlighting",
						String.valueOf(mEditable.length()), TAG, "num chars");
				// A collapsed cursor gives selStart == selEnd, and getSpans then returns spans
				// touching that offset, so a word just typed before the cursor is found.
				int selStart = mMessageEditor.getSelectionStart();
				int selEnd = mMessageEditor.getSelectionEnd();

				// Look for a marked suggestion span at the cursor that has no image over it
				TeltevikSuggestionSpan[] teltevikSuggestionSpanCandidatesForTutorial = mEditable.getSpans(selStart,
						selEnd, TeltevikSuggestionSpan.class);

				if (teltevikSuggestionSpanCandidatesForTutorial != null
						&& teltevikSuggestionSpanCandidatesForTutorial.length > 0) {
					// A candidate is taken only if no icon overlaps its interior and a marker span
					// covers exactly its range. Icons that merely touch it are ignored: suggestion
					// 4-9 with an icon at 9-11 has st == spanEnd, so it does not count as
					// covering.
					for (TeltevikSuggestionSpan candidateSpan : teltevikSuggestionSpanCandidatesForTutorial) {

						boolean foundCoveringImageSpan = false;
						boolean foundCoveredMarkerSpan = false;

						int spanStart = mEditable.getSpanStart(candidateSpan);
						int spanEnd = mEditable.getSpanEnd(candidateSpan);

						ITeltevikImageSpan[] imageSpans = mEditable.getSpans(spanStart, spanEnd, ITeltevikImageSpan.class);
						if (imageSpans != null && imageSpans.length > 0) {
							for (ITeltevikImageSpan imageSpan : imageSpans) {
								int st = mEditable.getSpanStart(imageSpan);
								int e = mEditable.getSpanEnd(imageSpan);
								if (st != spanEnd && e != spanStart) {
									foundCoveringImageSpan = true;
									break;
								}
							}
						}
						if (!foundCoveringImageSpan) {
							ITeltevikWordMarkerSpan[] markerSpans = mEditable.getSpans(spanStart, spanEnd,
									ITeltevikWordMarkerSpan.class);
							if (markerSpans != null && markerSpans.length > 0) {
								for (ITeltevikWordMarkerSpan ms : markerSpans) {
									int st = mEditable.getSpanStart(ms);
									int e = mEditable.getSpanEnd(ms);
									if (st == spanStart && e == spanEnd) {
										foundCoveredMarkerSpan = true;
										break;
									}
								}
							}

							if (foundCoveredMarkerSpan) {
								mTeltevikSuggestionSpanForTutorial = candidateSpan;
								break;
							} else {
								// A suggestion span with no icon on it is expected to have a
								// matching marker span; otherwise it is only logged and the next
								// candidate is tried.
								Log.e(true, TAG,
										"Could not find a marker span underneath a suggestion span without an image above it");
							}
						}
					}

				}
				if (mTeltevikSuggestionSpanForTutorial != null) {
					boolean allowTutorial = false;
					// Manual mode only allows the tutorial; the two automatic modes act on the
					// span at once and keep the popup that action may open from being dismissed
					// below.
					switch (config.suggestionMode) {
						case Manual:
							allowTutorial = true;
							break;
						case AutoDisplaySuggestions:
							shouldDismissExistingContextualPopup = false;
							mMessageEditor.displaySuggestions(mTeltevikSuggestionSpanForTutorial, parser,
									IconSelectionOrigin.ContextualAuto);
							break;
						case AutoReplacePhrases:
							shouldDismissExistingContextualPopup = false;
							mMessageEditor.replaceSuggestionWithIcon(mTeltevikSuggestionSpanForTutorial, parser,
									IconSelectionOrigin.Autoreplace);
							break;
						default:
							break;
					}

					// The tutorial is shown only in Manual mode, when enabled, when the emoticons
					// button is not showing, when this change did not cut into an icon, and while
					// the user has made fewer manual taps than smartUseMarkerTapCount.
					if (allowTutorial
							&& config.useEditTextTutorial
							&& !TeltevikEmoticonsButtonMaker.isEmoticonsButtonShowing()
							&& mImageSpanToRemove == null
							&& AppData.getInt("manual_taps_count_times") < TeltevikPrivateConfig.smartUseMarkerTapCount) {

						// Check if the number of showings was exceeded
						int timesShowedTutorial = AppData.getInt("edit_text_tutorial_showed_times");
						if (timesShowedTutorial < config.maxTimesToShowTutorial) {
							// Phrases are tracked by their trimmed replaceable part, so each
							// phrase can trigger the tutorial at most once.
							String phrase = mTeltevikSuggestionSpanForTutorial.phrase.getPartToReplace().trim();
							if (!Utils.isStringEmpty(phrase)) {
								ArrayList<String> wordsThatDisplayedTutorial = AppData
										.getStringList("words_that_displayed_tutorial");
								// Check if this word previously didn't yet
								// display tutorial
								if (!wordsThatDisplayedTutorial.contains(phrase)) {
									// Show the tutorial if this is the first
									// time, or if (#words / #times showed
									// tutorial >= numberOfWordsRequiredToShowTutorialAgain)
									// AND (#manual taps <= #times showed tutorial)

									if (timesShowedTutorial == 0
											|| ((wordsThatDisplayedTutorial.size() / timesShowedTutorial) >= config.numberOfWordsRequiredToShowTutorialAgain && AppData
													.getInt("manual_taps_count_times") <= timesShowedTutorial)) {
										// Reached on the first showing, or when the integer ratio
										// of tracked words to showings reaches
										// numberOfWordsRequiredToShowTutorialAgain and manual taps
										// do not exceed showings; with 5 words after 2 showings
										// the ratio is 5 / 2 = 2.
										mMarkedWordRect = calculateMarkedWordRect();
										// A rectangle of zero or negative width means the word has
										// no position on screen, so nothing is shown.
										if (mMarkedWordRect != null && mMarkedWordRect.left < mMarkedWordRect.right) {
											// Other popups are closed first so the tutorial is the
											// only popup over the editor.
											ContextualPopup.dismissAllOpenPopups();

											showTutorialPopupWindow();
											// The value returned by incrementInt is reported as
											// the number of this showing.
											int timeTutorialShown = AppData
													.incrementInt("edit_text_tutorial_showed_times");

											AnalyticsReporter
													.reportEditTextTutorialEvent(EditTextTutorialAction.opened,
															mMessageEditor.getMessageId(),
															mTeltevikSuggestionSpanForTutorial == null ? null
																	: mTeltevikSuggestionSpanForTutorial.phrase,
															timeTutorialShown);

										} else {
											if (mMarkedWordRect == null) {
												Log.w(true, TAG,
														"mMarkedWordRect is null, so not signaling to show tutorial");
											}
										}
									}
									// Add to the list of words for which tutorial
									// was shown
									wordsThatDisplayedTutorial.add(phrase);
									// The phrase is recorded even when the ratio test or the
									// missing rectangle stopped the tutorial, so it is never
									// considered again.
									AppData.putStringList("words_that_displayed_tutorial", wordsThatDisplayedTutorial);
								}
							}
						}
					}
				}
			}

			// Cleared only by the automatic modes above, so that a popup they just opened stays
			// open.
			if (shouldDismissExistingContextualPopup) {
				ContextualPopup.dismissAllOpenPopups();
			}

			// Reattached only after all edits of this pass; an exception instead reattaches it in
			// the catch block.
			watcher = mMessageEditor.addTheTeltevikTextWatcher();
			watcherDetached = false;
			assertWatcherIsThis(watcher);
			Log.d(TAG, "ATC end");
			AnalyticsReporter.ReportTiming(Verbosity.Verbose, startTime, "Performance", "After Text Change Processing",
					String.valueOf(mEditable.length()), TAG, "num chars");
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception in Aftet text changed. Message is: " + editable, ex);
			if (watcherDetached) {
				assertWatcherIsThis(mMessageEditor.addTheTeltevikTextWatcher());
			}
		}

	}

	/**
	 * Applies the state saved by beforeTextChanged and onTextChanged for the current change: it
	 * repairs the inserted text, then handles at most one of an icon deletion, a marker deletion
	 * or a re-added word, in that order of priority.
	 */
	private void takeCareOfTeltevikSpanDeletions(Editable s) {
		try {
			Log.d(TAG, "Text below marker span: " + mTextBelowMarkerSpan + ". Below image span: " + mTextBelowImageSpan);
			// The inserted range is reprocessed only if it still fits the text and, ignoring case,
			// still holds the text onTextChanged saw.
			if(mNewTextEnd <= s.length()) {
				// Relies on the Editable returning an Editable from subSequence, as
				// SpannableStringBuilder does.
				Editable newText = (Editable)s.subSequence(mNewTextStart, mNewTextEnd);
				if(newText != null && newText.toString().equalsIgnoreCase(mNewText)) {
					Log.d(TAG, "Start make image spans fit emojis");
					boolean changed = makeImageSpansFitEmojiAgain(s, mNewTextStart, mNewTextEnd, TeltevikPhraseReplacementData.getDataParser());
					Log.d(TAG, "End make image spans fit emojis. Changed something: " + changed);
					
					Log.d(TAG, "Start handle uncovered emojis");
					boolean coveredSomething = TeltevikIconConverter.handleUncoveredEmoji(s, mNewTextStart, mNewTextEnd, TeltevikPhraseReplacementData.getDataParser(), mMessageEditor.getContext(), mMessageEditor, null, false, false, true);
					Log.d(TAG, "End handle uncovered emojis. Covered something: " + coveredSomething);
					

					Log.d(TAG, "Start remove isolated surrogates");
					// Local end that shrinks as lone surrogates are deleted, so the loop stays
					// within the inserted text.
					int mNewTextEnd = mNewTextStart + newText.length();
					int skip = 1;
					// Deletes half surrogate pairs inside the inserted text. Example: inserted "a"
					// plus a high surrogate at the end of the text: i + 1 == s.length(), so that
					// char is deleted, the end drops by one and skip 0 checks the char now at i. A
					// valid pair sets skip to 2.
					for(int i = mNewTextStart; i < mNewTextEnd; i += skip) {
						skip = 1;
						char c = s.charAt(i);
						boolean remove = false;
						if(Character.isHighSurrogate(c)) {
							if(i + 1 == s.length() || !Character.isLowSurrogate(s.charAt(i + 1))) {
								remove = true;
							} else {
								skip++;
							}
						} else if(Character.isLowSurrogate(c) && (i == 0 || !Character.isHighSurrogate(s.charAt(i - 1)))) {
							remove = true;
						}
						if(remove) {
							s.delete(i, i + 1);
							mNewTextEnd--;
							// The next character has moved into position i
							skip = 0;
							Log.w(false, TAG, "Removed lone surrogate");
						}
					}
					Log.d(TAG, "End remove isolated surrogates");		
				}
			}
			// Deleting one character of an icon removes the whole icon: if the span survived the
			// edit, all text left under it goes, with its suggestion span, and the cursor is set
			// to its start. Example: an icon over 10-15, backspace at 15: the remaining 10-14 is
			// deleted and the cursor goes to 10.
			if (mImageSpanToRemove != null) {
				int start = mEditable.getSpanStart(mImageSpanToRemove);
				if (start >= 0) {

					Log.d(TAG, "ATC deletion of icon needing deletion detected");
					int end = mEditable.getSpanEnd(mImageSpanToRemove);
					mEditable.removeSpan(mImageSpanToRemove);
					mEditable.removeSpan(mSuggestionSpanForTheReplacedImage);
					mEditable.delete(start, end);
					mMessageEditor.setSelection(start);
					Log.d(TAG, "Completely deleted an icon, and the text below it. Start pos: " + start
							+ ". End: " + end);

				}
			} else if (mMarkerSpanToRemove != null) {

				Log.d(TAG, "ATC deletion of marker span detected");
				// Restore the text that was under the deleted marker span,
				// without its last character
				int start = mMarkerSpanToRemoveStart;
				int length = mTextBelowMarkerSpan.length() - 1;

				String textToAdd = mTextBelowMarkerSpan.subSequence(0, length).toString();
				Log.d(TAG, "Adding text that was below deleted marker span: " + textToAdd
						+ ". Pos: " + start);
				mEditable.insert(start, textToAdd);
				mMessageEditor.setSelection(start + length);

			} else if (mTextToRemove != null) {
				int start = mTextToRemoveStart;
				int selStart = mMessageEditor.getSelectionStart();
				Log.d(TAG, "Deleting text to remove: " + mTextToRemove
						+ ". At position: " + start);
				mEditable.delete(start, start + mTextToRemove.length());
				mMessageEditor.setSelection(selStart - mTextToRemove.length());
			}

		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception while taking care of span deletion.", ex);
		}
	}
	
	/**
	 * Re-aligns icon spans near an edit with the emoji characters actually under them, and returns
	 * true if any span was removed or moved. The window grows by 3 chars each side; each span is
	 * scanned from its start to one char past its end for the first recognised emoji, and a span
	 * with no emoji is removed with its matching suggestion span.
	 */
	private static boolean makeImageSpansFitEmojiAgain(Spannable text, int start, int end, JsonParser parser) {
		boolean result = false;
		start = Math.max(0, start - 3);
		end = Math.min(end + 3, text.length());

		ITeltevikImageSpan[] spans = text.getSpans(start, end, ITeltevikImageSpan.class);
		if(spans != null && spans.length > 0) {
			for(ITeltevikImageSpan span: spans) {				
				int startSpan = text.getSpanStart(span);
				int origEndSpan = text.getSpanEnd(span);
				int s = startSpan;
				// Looking one char past the end lets a span grow over a character added right
				// after it, such as a variation selector.
				int endSpan = Math.min(text.length(), origEndSpan + 1);
				int codePoint, skip = 1, startEmoji = -1, endEmoji = -1;
				for(int i = s; i < endSpan; i += skip) {
					IconData icon = null;
					codePoint = Character.codePointAt(text, i);
					skip = Character.charCount(codePoint);
					// Only code points above 255 are looked up alone, but a Latin-1 code point can
					// still begin a two-code-point emoji below.
					if(codePoint > 255) {
						icon = parser.getEmoji(codePoint);
					}
					
					int followUnicode = -1;
					boolean secondUnicodeExists = false;
					if(icon == null && i + skip < endSpan) {
						followUnicode = Character.codePointAt(text, i + skip);
						icon = parser.getEmoji(new int[]{codePoint, followUnicode});
						if(icon != null) {
							secondUnicodeExists = true;
							skip += Character.charCount(followUnicode);
						}
					}
					
					if(icon != null && i + skip < endSpan) {
						int nextUnicode = Character.codePointAt(text, i + skip);
						// A trailing variation selector is made part of the emoji. If the parser
						// has no variant icon yet, one is built from the plain icon and registered
						// with the parser, so later lookups find it.
						if(nextUnicode == EmojiWithVarientSelector.EMOJI_VARIENT_SELECTOR) {
							IconData oldIcon = icon;
							if(secondUnicodeExists) {
								icon = parser.getEmojiWithVarientSelector(new int[]{codePoint, followUnicode});
							} else {
								icon = parser.getEmojiWithVarientSelector(codePoint);
							}
							if (icon == null) {
								icon = new EmojiWithVarientSelector(oldIcon);
								parser.addEmojiWithVarientSelector(icon);
							}
							skip += Character.charCount(nextUnicode);
						}
					}

					if(icon != null) {
						startEmoji = i;
						endEmoji = i + skip;
						break;
					}
				}
				
				// A span matches when the first emoji starts at its start and ends at its end;
				// otherwise it is removed, and its suggestion span with it, before any
				// re-placement.
				if(startEmoji != startSpan || endEmoji != origEndSpan) {
					result = true;
					text.removeSpan(span);
					TeltevikSuggestionSpan ss = getSuggestionSpanBelowImage(text, startSpan, origEndSpan);
					if(ss != null) {
						text.removeSpan(ss);
					}
					// The span is placed again only if the emoji found lies within the scanned
					// range, so an icon with no emoji under it stays removed.
					if(startEmoji >= 0 && endEmoji >= 0 && startEmoji >= startSpan && endEmoji <= endSpan) {
						// Shrink or shift: the emoji begins after the old start or ends before the
						// old end. Example: span 5-7 with the emoji now at 6-8 gives startEmoji 6
						// > 5, so both spans are set to 6-8.
						if(startEmoji > startSpan || endEmoji < origEndSpan) {
							if(ss != null) {
								text.setSpan(ss, startEmoji, endEmoji, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							text.setSpan(span, startEmoji, endEmoji, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							Log.d(TAG, "Reduced emoji from: " + startSpan + "-" + endSpan + " to: " + startEmoji + "-" + endEmoji);
						} else if(startEmoji < startSpan || origEndSpan < endSpan) {
							if(endEmoji > origEndSpan && endEmoji <= endSpan) {
								if(ss != null) {
									text.setSpan(ss, startEmoji, endEmoji, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								text.setSpan(span, startEmoji, endEmoji, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								Log.d(TAG, "Expanded emoji from: " + startSpan + "-" + endSpan + " to: " + startEmoji + "-" + endEmoji);
							}
						}
					}					
				}				
			}
		}
		return result;
	}
	
	/**
	 * Returns the first suggestion span with exactly these bounds, or null; overlapping spans with
	 * other bounds are ignored.
	 */
	private static TeltevikSuggestionSpan getSuggestionSpanBelowImage(Spannable text, int startSpan, int endSpan) {
		TeltevikSuggestionSpan[] suggestionSpans = text.getSpans(startSpan, endSpan, TeltevikSuggestionSpan.class);
		if(suggestionSpans != null && suggestionSpans.length > 0) {
			for(TeltevikSuggestionSpan suggestionSpan: suggestionSpans) {
				int suggestionSpanStart = text.getSpanStart(suggestionSpan);
				int end2 = text.getSpanEnd(suggestionSpan);
				if(suggestionSpanStart == startSpan && end2 == endSpan) {
					return suggestionSpan;
				}
			}
		}
		return null;
	}

	/**
	 * Runs before the text changes, while spans still have their old positions, so it is the only
	 * point at which to record what a deletion will destroy.
	 */
	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		try {
			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			if (!config.contextualIconSuggestionsEnabled && config.debugPerformance) {
				return;
			}
			// Popups keep their state during the edit; afterTextChanged later decides whether to
			// dismiss them.
			QuickAction.cancelAutoDismissOfAllOpenQuickActions();
			ContextualPopup.cancelAutoDismissOfAllOpenQuickActions();

			long startTime = System.currentTimeMillis();
			mTextToRemoveStart = -1;
			mTextToRemove = null;
			// Detects the keyboard re-inserting a whole deleted marker word at the watched offset.
			// Example: marker "cat" at 4-7 restored as "ca", watched offset 6; inserting 3 chars
			// at 6 sets the text to remove to "cat", starting at 6 - 2 = 4.
			if (start == mPlaceToWatchOutForReAddingDeletedTextBelowMarkerSpan && mTextBelowMarkerSpan != null
					&& count == 0 && after == mTextBelowMarkerSpan.length()) {
				mTextToRemove = mTextBelowMarkerSpan;
				mTextToRemoveStart = start - (mTextToRemove.length() - 1);
			}

			// Clears all per-change state so nothing from the previous change is applied to this
			// one.
			mImageSpanToRemove = null;
			mSuggestionSpanForTheReplacedImage = null;
			mTextBelowImageSpan = null;
			mMarkerSpanToRemove = null;
			mTextBelowMarkerSpan = null;
			mMarkerSpanToRemoveStart = -1;
			textBeforeTextChange = text;
			mPlaceToWatchOutForReAddingDeletedTextBelowMarkerSpan = -1;
			Log.d(TAG, "B4 text changed - start: " + start + " count: " + count + " after: " + after);

			// Only changes that shrink the text are checked for icon or marker deletion.
			if (after < count) {

				int startForReporting = -1;
				Spannable spannable = (Spannable) text;
				
				// Spans touching the end of the removed range are examined; an icon that starts
				// exactly there lies after the deletion and is skipped. Example: icon 10-15,
				// backspace with start 14 and count 1: the query at 15 finds it and its start 10
				// differs from 15, so it is taken.
				ITeltevikImageSpan[] imageSpans = spannable.getSpans(start + count, start + count, ITeltevikImageSpan.class);
				int endForReporting = 0;
				if (imageSpans != null && imageSpans.length > 0) {
					for (ITeltevikImageSpan span : imageSpans) {

						startForReporting = spannable.getSpanStart(span);
						if (startForReporting != start + count) {
							mImageSpanToRemove = span;
							endForReporting = spannable.getSpanEnd(span);
							mTextBelowImageSpan = text.subSequence(startForReporting, endForReporting).toString();
							break;
						}
						startForReporting = -1;
					}
				}

				// Same exact-bounds match as getSuggestionSpanBelowImage, done on the text before
				// the change.
				if (mImageSpanToRemove != null) {
					// Find the suggestion span lying exactly under the deleted image
					TeltevikSuggestionSpan[] suggestionSpans = (TeltevikSuggestionSpan[]) spannable.getSpans(
							startForReporting, endForReporting, TeltevikSuggestionSpan.class);
					if (suggestionSpans != null && suggestionSpans.length > 0) {
						for (TeltevikSuggestionSpan suggestionSpan : suggestionSpans) {
							int suggestionSpanStart = spannable.getSpanStart(suggestionSpan);
							int end2 = spannable.getSpanEnd(suggestionSpan);
							if (suggestionSpanStart == startForReporting && end2 == endForReporting) {
								mSuggestionSpanForTheReplacedImage = suggestionSpan;
								break;
							}
						}
					}
				} else if (after == 0) {
					ITeltevikWordMarkerSpan[] markerSpans = spannable.getSpans(start + count, start + count,
							ITeltevikWordMarkerSpan.class);
					if (markerSpans != null && markerSpans.length > 0) {
						for (ITeltevikWordMarkerSpan span : markerSpans) {
							mMarkerSpanToRemoveStart = spannable.getSpanStart(span);
							int markerSpanEnd = spannable.getSpanEnd(span);
							if (mMarkerSpanToRemoveStart == start && markerSpanEnd == start + count) {
								mMarkerSpanToRemove = span;
								mTextBelowMarkerSpan = text.subSequence(mMarkerSpanToRemoveStart, markerSpanEnd)
										.toString();
								mPlaceToWatchOutForReAddingDeletedTextBelowMarkerSpan = markerSpanEnd - 1;
								break;
							}
							mMarkerSpanToRemoveStart = -1;
						}
					}
				}
				// Reports the deleted icon file and, when known, its phrase. A missing suggestion
				// span is only warned about when the icon has no selection tag.
				if (mImageSpanToRemove != null) {
					try {
						String removedIconPath = mImageSpanToRemove.getIcon().getFileName();
						Phrase p = null;
						String phraseString = null;

						if (mSuggestionSpanForTheReplacedImage == null) {
							if (mImageSpanToRemove.getIcon().iconSelectionTag == null) {
								Log.w(false, TAG, "There was no suggestion span for a replaced image span: "
										+ removedIconPath);
							}
						} else {
							p = mSuggestionSpanForTheReplacedImage.phrase;
							if (p == null) {
								Log.e(true, TAG, "There is a deleting, but phrase is null: " + removedIconPath);
							} else {
								phraseString = Phrase.getPhraseSubPhraseString(p.getName(), p.getPartToReplace());
							}
						}

						GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Deleted Icon", removedIconPath,
								phraseString, 0L);
						AnalyticsReporter.ReportTiming(Verbosity.Verbose, startTime, "Performance",
								"B4 Text Change Processing", String.valueOf(text.length()), TAG, "num chars");
					} catch (Throwable ex) {
						Log.e(true, TAG, "Caught exception while firing icon deleted event", ex);
					}
				}
			}
			Log.d(TAG, "B4 text changed - end");

		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception in beforeTextChanged", ex);
		}

	}

	/**
	 * Runs after the text changed and before afterTextChanged; it stores the inserted range and
	 * text for that call.
	 */
	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		String stringContent = text.toString();
		// Duplicate detection compares the whole content with the previous report, so a second
		// callback with identical text sets the flag and returns before any other state changes.
		if (mPreviousTextReported != null && mPreviousTextReported.contentEquals(stringContent)) {
			mDuplicateChangeReported = true;
			return;
		}
		mDuplicateChangeReported = false;
		mPreviousTextReported = stringContent;

		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		if (!config.contextualIconSuggestionsEnabled && config.debugPerformance) {
			return;
		}
		Log.d(TAG, "onTextChanged.  text: " + text + ". start: " + start + ". before: " + before + ". count: "
				+ count);
		if (mImageSpanToRemove != null) {
			Log.d(TAG, "onTextChanged: "
					+ (((Spannable) text).getSpanStart(mImageSpanToRemove) >= 0 ? "true" : "false"));
		}
		if (mTextToRemove != null) {
			// If the inserted text matches the word to remove, ignoring case, the last char is
			// dropped, so afterTextChanged deletes only the restored copy and keeps the newly
			// typed word.
			if (text.subSequence(start, start + count).toString().equalsIgnoreCase(mTextToRemove.toString())) {
				mTextToRemove = mTextToRemove.subSequence(0, mTextToRemove.length() - 1);
			} else {
				mTextToRemoveStart = -1;
				mTextToRemove = null;
			}
		}

		// count is the number of inserted chars, so these give the inserted range; for a pure
		// deletion it is empty.
		mNewTextStart = start;
		mNewTextEnd = start + count;
		mNewText = text.subSequence(start, start + count).toString();
		Log.d(TAG, "onTextChanged - End");

	}

	/**
	 * Builds and shows the full-screen tutorial popup over the editor; the context must be an
	 * Activity because of the casts below.
	 */
	private void showTutorialPopupWindow() {
		Display display = ((WindowManager) mMessageEditor.getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		Rect rect = new Rect();
		Window window = ((Activity) mMessageEditor.getContext()).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top of the visible frame is taken as the status bar height, so the tap image is
		// placed in the same coordinates as the rectangle.
		int statusBarHeight = rect.top;

		// Recomputed here so the tutorial uses the word's current position.
		mMarkedWordRect = calculateMarkedWordRect();

		if (mMarkedWordRect == null) {
			Log.w(true, TAG, "mMarkedWordRect is null, so not showing tutorial");
			return;
		}

		mTutorialView.setHighlightEllipseValues(mMarkedWordRect);

		// Place the finger press instructions in the correct place
		ImageView tapInstructionsImage = (ImageView) mTutorialView
				.findViewById(R.id.teltevik_tutorial_instructions_image);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) mMessageEditor.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int[] imageAndMargin = getTapInstructionsImageAndMargin(displaymetrics.widthPixels,
				displaymetrics.heightPixels - statusBarHeight, mMarkedWordRect);
		tapInstructionsImage.setImageResource(imageAndMargin[0]);
		RelativeLayout.LayoutParams tapInstructionsLayoutParams = (RelativeLayout.LayoutParams) tapInstructionsImage
				.getLayoutParams();
		tapInstructionsLayoutParams.leftMargin = imageAndMargin[1];
		tapInstructionsLayoutParams.topMargin = imageAndMargin[2];
		tapInstructionsImage.setLayoutParams(tapInstructionsLayoutParams);

		// display the popup in the center
		if (mTutorialWindow == null) {
			mTutorialWindow = new TeltevikTutorialPopupWindow(mTutorialView, display.getWidth(), display.getHeight(),
					true);
		} else {
			mTutorialWindow.setWidth(display.getWidth());
			mTutorialWindow.setHeight(display.getHeight());
		}
		// The popup does not interact with the input method, so the soft keyboard state stays as
		// it is.
		mTutorialWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

		mTutorialWindow.showAtLocation(mMessageEditor, Gravity.CENTER, 0, 0);
	}

	/**
	 * Returns the drawable id, the left margin and the top margin. The image sits below the word
	 * in the upper half and above it in the lower half; right-side images are shifted left by
	 * their width so they end at the word's centre. Example: screen 1080x1800, word centred at
	 * (300, 400) gives the bottom-left image at x 300, y equal to the rectangle's bottom.
	 */
	private int[] getTapInstructionsImageAndMargin(int screenWidth, int screenHeight, Rect markedWordRect) {
		// Returns the finger press image drawable, its margin from the left
		// and its margin from the top of the screen
		if (screenWidth / 2 >= markedWordRect.centerX()) {
			// Word on the left side
			if (screenHeight / 2 >= markedWordRect.centerY()) {
				// Word in the upper half - image below the word
				return new int[] { R.drawable.teltevik_tutorial_bottom_left, markedWordRect.centerX(),
						markedWordRect.bottom };
			} else {
				// Word in the lower half - image above the word
				BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext().getResources()
						.getDrawable(R.drawable.teltevik_tutorial_top_left);
				return new int[] { R.drawable.teltevik_tutorial_top_left, markedWordRect.centerX(),
						markedWordRect.top - bd.getBitmap().getHeight() };
			}
		} else {
			// Word on the right side
			if (screenHeight / 2 >= markedWordRect.centerY()) {
				// Word in the upper half - image below the word
				BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext().getResources()
						.getDrawable(R.drawable.teltevik_tutorial_bottom_right);
				return new int[] { R.drawable.teltevik_tutorial_bottom_right,
						markedWordRect.centerX() - bd.getBitmap().getWidth(), markedWordRect.bottom };
			} else {
				// Word in the lower half - image above the word
				BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext().getResources()
						.getDrawable(R.drawable.teltevik_tutorial_top_right);
				return new int[] { R.drawable.teltevik_tutorial_top_right,
						markedWordRect.centerX() - bd.getBitmap().getWidth(),
						markedWordRect.top - bd.getBitmap().getHeight() };
			}
		}
	}

	/**
	 * Maps the tutorial span's text offsets to screen coordinates, subtracts the status bar and
	 * pads by 7 dp; returns null if the editor gives no point for either end.
	 */
	private Rect calculateMarkedWordRect() {

		Rect rect = new Rect();
		Window window = ((Activity) mMessageEditor.getContext()).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		int start = mEditable.getSpanStart(mTeltevikSuggestionSpanForTutorial);
		int end = mEditable.getSpanEnd(mTeltevikSuggestionSpanForTutorial);
		Point upperLeftCorner = mMessageEditor.getPointOfPositionInText(start, true);
		Point lowerRightCorner = mMessageEditor.getPointOfPositionInText(end, false);
		if (upperLeftCorner != null && lowerRightCorner != null) {
			int[] location = new int[2];
			mMessageEditor.getLocationOnScreen(location);
			Log.v(TAG,
					String.valueOf(location[0] + upperLeftCorner.x) + ", "
							+ String.valueOf(location[1] + upperLeftCorner.y) + ", "
							+ String.valueOf(location[0] + lowerRightCorner.x) + ", "
							+ String.valueOf(location[1] + lowerRightCorner.y));

			// 7 dp converted to pixels: about 14 px at density 2.0.
			int ellipseMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, mMessageEditor
					.getContext().getResources().getDisplayMetrics());
			// Horizontal edges come from the start and end points; both vertical edges are taken
			// around the start point's y.
			return new Rect(location[0] + upperLeftCorner.x - ellipseMargin, location[1] + upperLeftCorner.y
					- statusBarHeight - ellipseMargin, location[0] + lowerRightCorner.x + ellipseMargin, location[1]
					+ upperLeftCorner.y - statusBarHeight + ellipseMargin);
		}
		return null;
	}

	/**
	 * Only logs, without throwing, when removing or adding returned a watcher other than this one.
	 */
	private void assertWatcherIsThis(ITeltevikTextWatcher watcher) {
		if (!this.equals(watcher)) {
			Log.e(true, TAG, "Removed or added a text watcher which is not this");
		}
	}

	/**
	 * Expects mTutorialWindow to have been created by showTutorialPopupWindow; reports the
	 * cancellation with the phrase, or with an empty string when there is no span or phrase.
	 */
	private void cancelTutorial() {
		mTutorialWindow.dismiss();
		Phrase phrase = null;
		String phraseString = "";

		if (mTeltevikSuggestionSpanForTutorial != null && mTeltevikSuggestionSpanForTutorial.phrase != null) {
			phrase = mTeltevikSuggestionSpanForTutorial.phrase;
			phraseString = phrase.getPhraseSubPhraseString();
		}

		GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Statistics", "Tutorial Canceled",
				"tutorial display number: " + AppData.getInt("edit_text_tutorial_showed_times") + ", phrase: "
						+ phraseString, 0L);
		AnalyticsReporter.reportEditTextTutorialEvent(EditTextTutorialAction.cancelled,
				mMessageEditor.getMessageId(), phrase,
				AppData.getInt("edit_text_tutorial_showed_times"));
	}

}
