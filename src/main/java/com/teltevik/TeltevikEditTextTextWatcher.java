/*
 * Keeps the marks and icons of a TeltevikEditText consistent while the user edits, through the
 * three text-change callbacks, which share state in fields. beforeTextChanged spots a deletion
 * ending inside an icon image span, records the deleted characters and reports it.
 * afterTextChanged then drops that span and puts the characters back, so backspacing over an icon
 * reveals its text. afterTextChanged also rebuilds suggestion markers, picks the marked phrase at
 * the cursor, applies the configured suggestion mode and may show a tutorial popup pointing at it.
 * It detaches the watcher while editing, so its own edits do not re-enter it.
 */
package com.teltevik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout.LayoutParams;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.AnalyticsReporter.EditTextTutorialAction;
import com.teltevik.analytics.AnalyticsReporter.PhrasesEventAction;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPrivateConfig.SuggestionMode;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TutorialsData;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;

import java.util.ArrayList;

public class TeltevikEditTextTextWatcher implements ITeltevikTextWatcher
{
    /**
     * Set by onTextChanged when the text just inserted equals mDoNotAddThisText. afterTextChanged
     * then deletes the range mStart..mStart+mCount. Cleared at the start of every onTextChanged
     * call.
     */
    private boolean mNeedToDelete = false;
    /**
     * The characters removed by a deletion that ended inside an icon, captured in
     * beforeTextChanged. Null when the current change is not such a deletion. afterTextChanged
     * re-inserts them, and also skips the tutorial while this is non-null.
     */
    private String mTextToReplaceWith = null;
    /**
     * The icon span found at the end of that deletion; afterTextChanged removes it from the text.
     */
    private TeltevikImageSpan mImageSpanToRemove;
    /**
     * Range start shared between callbacks: for an icon deletion it is the deletion start, and for
     * an unwanted repeat of re-inserted text it is where that text begins.
     */
    private int mStart = 0;
    /**
     * Length paired with mStart: the inserted length for an icon deletion (zero for a plain
     * backspace), or the length of the unwanted repeated text.
     */
    private int mCount = 0;
    private static final String TAG = "TeltevikEditTextTextWatcher";

    /**
     * Text re-inserted for a deleted icon in the last afterTextChanged. If the next change inserts
     * exactly this string, the change is flagged for removal. Reset to null at the start of each
     * afterTextChanged.
     */
    private String mDoNotAddThisText;
    private TeltevikEditText mMessageEditor;
    private TeltevikTutorialView mTutorialView;
    private TeltevikTutorialPopupWindow mTutorialWindow;
    /**
     * The suggestion span chosen at the cursor in the latest afterTextChanged, or null. The
     * tutorial's button handlers and calculateMarkedWordRect read it.
     */
    private TeltevikSuggestionSpan mTeltevikSuggestionSpanForTutorial;
    /**
     * Screen rectangle around the chosen phrase, padded by 7dp and shifted up by the status bar
     * height.
     */
    private Rect mMarkedWordRect;
    /**
     * The Editable from the last afterTextChanged. beforeTextChanged uses it to look up spans of
     * the deleted icon, and calculateMarkedWordRect uses it for span offsets.
     */
    private Editable mEditable;



    /**
     * Inflates the tutorial view once and wires its two handlers. The close button dismisses the
     * popup and reports a cancel. A confirmed tap on the highlighted ellipse dismisses it and
     * opens the suggestions for the phrase. Any failure here is only logged, which leaves the
     * tutorial view unset.
     */
    public TeltevikEditTextTextWatcher(TeltevikEditText messageEditor)
    {
    	this.mMessageEditor = messageEditor;

        try
        {
            LayoutInflater inflater = (LayoutInflater) this.mMessageEditor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTutorialView = (TeltevikTutorialView) inflater.inflate(R.layout.teltevik_contextual_suggestions_tutorial, null);

            Button closeTutorialButton = (Button) mTutorialView.findViewById(R.id.teltevik_tutorial_close_button);
            closeTutorialButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        mTutorialWindow.dismiss();

                        Phrase phrase = null;
                        String phraseString = "";
                        // The cancel is reported with an empty phrase string and a null phrase
                        // when no span with a phrase is chosen.
                        if(mTeltevikSuggestionSpanForTutorial != null && mTeltevikSuggestionSpanForTutorial.getPhrase() != null)
                        {
                            phrase = mTeltevikSuggestionSpanForTutorial.getPhrase();
                            phraseString = phrase.getPhraseSubphraseString();
                        }

                        GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Statistics", "Tutorial Canceled", "tutorial display number: " + TutorialsData.timesShowedEditTextTutorial() + ", phrase: " + phraseString, 0);
                        AnalyticsReporter.reportEditTextTutorialEvent(EditTextTutorialAction.cancelled, mMessageEditor.getMessageId(), phrase, TutorialsData.timesShowedEditTextTutorial());
                    }
                    catch (Exception ex)
                    {
                        Log.e(true, TAG, "Caught Exception in onClick", ex);
                    }
                }
            });
            mTutorialView.setOnHighlightedEllipseSingleTapConfirmed(new TeltevikTutorialView.onHighlightedEllipseSingleTapConfirmed()
            {
                @Override
                public void highlightedEllipseSingleTapConfirmed()
                {
                    try
                    {
                        // Acts only while the popup is showing, so a tap after a dismissal does
                        // nothing.
                        if(mTutorialWindow != null && mTutorialWindow.isShowing())
                        {
                            mTutorialWindow.dismiss();
                            if(mTeltevikSuggestionSpanForTutorial != null)
                            {
                                //open the suggestions for the highlighted phrase
                                mMessageEditor.displaySuggestions(mTeltevikSuggestionSpanForTutorial, TeltevikPhraseReplacementData.getDataParser());
                                GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Statistics", "Tutorial Phrase Clicked", "tutorial display number: " + TutorialsData.timesShowedEditTextTutorial() + ", phrase: " + mTeltevikSuggestionSpanForTutorial.getPhrase().getPhraseSubphraseString(), 0);
                                AnalyticsReporter.reportEditTextTutorialEvent(EditTextTutorialAction.phraseClicked, mMessageEditor.getMessageId(), mTeltevikSuggestionSpanForTutorial.getPhrase(), TutorialsData.timesShowedEditTextTutorial());
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e(true, TAG, "Caught Exception in highlightedEllipseSingleTapConfirmed", ex);
                    }
                }
            });

        }
        catch (Exception ex)
        {
            Log.e(true, TAG, "Caught an Exception while creating edit text text warcher");
        }


	}



    @Override
	public void afterTextChanged(Editable editable)
	{
		Log.d(TAG, "in after text changed");
		boolean watcherRemoved = false;
		try
		{
		    // Kept so beforeTextChanged and calculateMarkedWordRect can reach the text outside
		    // this callback.
		    mEditable = editable;

		    // Cleared each pass, so the handlers and the tutorial only see a span chosen from the
		    // current text.
		    mTeltevikSuggestionSpanForTutorial = null;

			long startTime = System.currentTimeMillis();

			QuickAction.dismissAllOpenedQuickActions();

			//detach this watcher while the text is being modified here
            ITeltevikTextWatcher watcher = mMessageEditor.removeTheTeltevikTextWatcher();
            // Tells the catch block to re-attach the watcher if a later step throws.
            watcherRemoved = true;
            assertWatcherIsThis(watcher);

			mDoNotAddThisText = null;

			// Removes text that repeated the string re-inserted for an icon in the previous pass.
			// No marker rebuild, suggestion handling or tutorial happens in this branch.
			if(mNeedToDelete)
			{
			    editable.delete(mStart, mStart + mCount);

			} else {

			    // Icon deletion recorded by beforeTextChanged: the image span goes away, and
			    // unless the icon came from the emoticons button the deleted characters are
			    // written back.
			    if (mTextToReplaceWith != null)
		        {
		            Log.d(TAG, "ATC deletion of icon detected");

			        if(mImageSpanToRemove != null)
			        {

			            // Removes only the image span; the characters it covered stay in the text.
			            mEditable.removeSpan(mImageSpanToRemove);

			        }
			        else
			        {
		                Log.e(true, TAG, "There is a deletion, but image span is null");
			        }

			        if(!mImageSpanToRemove.isFromEmoticonsButton())
			        {

    		            int start = mStart;
    		            int end = mStart + mCount;

    		            //Safety check
    		            if(end > mEditable.length())
    		            {
    		                end = mEditable.length();
    		            }

    		            // Example: an icon over "hello" at 0..5 and a backspace at offset 4 give
    		            // mStart 4, mCount 0 and the text "o". Replacing 4..4 with "o" restores
    		            // "hello" without the icon.
    		            mEditable.replace(start, end, mTextToReplaceWith);
    		        }

                    //This is so we will not add this text to the marking in the next cycle, because it is not a complete word.
                    mDoNotAddThisText = mTextToReplaceWith;

		        }

    			// Marker rebuild, suggestion handling and the tutorial are skipped for empty text.
    			if(mEditable.length() > 0)
    			{
    				long startTime2 = System.currentTimeMillis();
    				ITeltevikDataParser parser = TeltevikPhraseReplacementData.getDataParser();
                    // Markers are recomputed over the whole text each pass, and the time taken is
                    // reported against the text length.
                    TeltevikMarkerInserter.addSuggestionMarkersToText(mEditable, mMessageEditor, parser);
    				AnalyticsReporter.ReportTiming(Verbosity.Statistical, startTime2, "Performance", "Phrase Highlighting", String.valueOf(mEditable.length()), TAG, "num chars");

    				//see if we need to show the tutorial for the suggestion at the cursor location

    				int selStart = mMessageEditor.getSelectionStart();
                    int selEnd = mMessageEditor.getSelectionEnd();

                    // Only spans that touch the current selection are candidates; with a plain
                    // cursor these include spans that start or end exactly at it.
                    TeltevikSuggestionSpan[] teltevikSuggestionSpanCandidatesForTutorial = mEditable.getSpans(selStart, selEnd, TeltevikSuggestionSpan.class);

                    if(teltevikSuggestionSpanCandidatesForTutorial != null && teltevikSuggestionSpanCandidatesForTutorial.length > 0)
                    {
                        //make sure this span is really a span which is placed above a marker span and doesnt have image span above it
                        for(TeltevikSuggestionSpan ss : teltevikSuggestionSpanCandidatesForTutorial)
                        {
                            boolean foundCoveringImageSpan = false;
                            boolean foundCoveredMarkerSpan = false;
                            int spanStart = mEditable.getSpanStart(ss);
                            int spanEnd = mEditable.getSpanEnd(ss);

                            // Image spans over the candidate's range are checked first, and a
                            // candidate covered by one is not used.
                            TeltevikImageSpan[] imageSpans = mEditable.getSpans(spanStart, spanEnd, TeltevikImageSpan.class);
                            if(imageSpans != null && imageSpans.length > 0)
                            {
                                for(TeltevikImageSpan is : imageSpans)
                                {
                                    int imageStart = mEditable.getSpanStart(is);
                                    int imageEnd = mEditable.getSpanEnd(is);

                                    // An image that only touches the span at one edge does not
                                    // count; any other overlap does, and the candidate is then
                                    // skipped.
                                    if(imageStart != spanEnd && imageEnd != spanStart)
                                    {
                                        //we found an image which covers this span, we can stop here
                                        foundCoveringImageSpan = true;
                                        break;
                                    }
                                }
                            }

                            if(foundCoveringImageSpan)
                            {
                                continue;
                            }


                            //even though we found this suggestion span, we want to make sure it has a marker span below it
                            TeltevikWordMarkerSpan[] markerSpans = mEditable.getSpans(spanStart, spanEnd, TeltevikWordMarkerSpan.class);
                            // Also requires a marker span over exactly the same range as the
                            // suggestion span.
                            if(markerSpans != null && markerSpans.length > 0)
                            {
                                for(TeltevikWordMarkerSpan ms : markerSpans)
                                {
                                    int markerStart = mEditable.getSpanStart(ms);
                                    int markerEnd = mEditable.getSpanEnd(ms);

                                    if(markerStart == spanStart && markerEnd == spanEnd)
                                    {
                                        //we found a marker with exactly the range of the suggestion span, we can stop here
                                        foundCoveredMarkerSpan = true;
                                        break;
                                    }
                                }
                            }

                            // The first candidate with an exact marker and no covering image wins,
                            // and later candidates are not examined.
                            if(foundCoveredMarkerSpan)
                            {
                                mTeltevikSuggestionSpanForTutorial = ss;
                                break;
                            }
                            else
                            {
                                // Logged, and the loop moves on to the next candidate.
                                Log.e(true, TAG, "Could not find a marker span underneath a suggestion span without an image above it");
                            }

                        }
                    }



    				TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

    				// Manual mode leaves the phrase alone. The two automatic modes either open the
    				// suggestions or replace the phrase with its icon, while the watcher is still
    				// detached.
    				if(config.suggestionMode != SuggestionMode.Manual && mTeltevikSuggestionSpanForTutorial != null)
    				{
    				    if(config.suggestionMode == SuggestionMode.AutoDisplaySuggestions)
                        {
    				        mMessageEditor.displaySuggestions(mTeltevikSuggestionSpanForTutorial, parser);
                        }
                        else if(config.suggestionMode == SuggestionMode.AutoReplacePhrases)
                        {
                            mMessageEditor.replaceSuggestionWithIcon(mTeltevikSuggestionSpanForTutorial, parser);
                        }
    				}

    				//See if we need to display the tutorial
    				if(config.useEditTextTutorial &&
    				   !TeltevikEmoticonsButtonMaker.isEmoticonsButtonShowing() &&
    				   mTextToReplaceWith == null)
    				{

    				    // The tutorial is considered only when it is enabled, the emoticons button
    				    // is hidden and this pass was not an icon deletion. It also needs a show
    				    // count below the configured limit and a chosen span.
    				    int timesShowedTutorial = TutorialsData.timesShowedEditTextTutorial();

    				    if (timesShowedTutorial < config.maxTimesToShowTutorial && mTeltevikSuggestionSpanForTutorial != null)
    				    {
    				        //save the word for which the tutorial was considered, unless it is already saved
    				        String phrase = mTeltevikSuggestionSpanForTutorial.getPhrase().getPartToReplace().trim();
    				        // The key is the replaced part of the phrase, trimmed; blank keys are
    				        // ignored.
    				        if(!Utils.isStringEmpty(phrase))
    				        {
        				        ArrayList<String> wordsThatDisplayedTutorial = TutorialsData.getStringList("words_that_displayed_tutorial");
        				        // Each phrase key is considered for the tutorial once, whether or
        				        // not the popup appears.
        				        if(!wordsThatDisplayedTutorial.contains(phrase)) //don't show tutorial for words which already suggested such tutorial
        				        {
                                    // After the first showing, the ratio of considered words to
                                    // showings (integer division) must reach the configured count,
                                    // and clicks on suggestions must not exceed showings. Example:
                                    // 7 words after 3 showings gives 2, which is enough when 2 are
                                    // required and clicks are at most 3.
                                    if (timesShowedTutorial == 0 ||
                                            (wordsThatDisplayedTutorial.size() / timesShowedTutorial >= config.numberOfWordsRequiredToShowTutorialAgain && TutorialsData.getTimesUserClickedOnSuggestions() <= timesShowedTutorial) )
                                    {
                                        // When either corner point is unavailable the result is
                                        // null. A rectangle whose right edge is not past its left,
                                        // as when the phrase end lies left of its start, is also
                                        // rejected.
                                        mMarkedWordRect = calculateMarkedWordRect();

                                        //do not show the tutorial over an empty region
                                        if (mMarkedWordRect != null && mMarkedWordRect.left < mMarkedWordRect.right)
                                        {
                                            showTutorialPopupWindow();
                                            // The count read before the popup was shown is passed
                                            // on here, while the event below reports the count
                                            // read again afterwards.
                                            TutorialsData.reportShowEditTextTutorial(TutorialsData.timesShowedEditTextTutorial());
                                            AnalyticsReporter.reportEditTextTutorialEvent(EditTextTutorialAction.opened, mMessageEditor.getMessageId(), mTeltevikSuggestionSpanForTutorial == null ? null : mTeltevikSuggestionSpanForTutorial.getPhrase(), TutorialsData.timesShowedEditTextTutorial());

                                        } else if(mMarkedWordRect == null)
                                        {
                                            Log.w(true, TAG, "mMarkedWordRect is null, so not signaling to show tutorial");
                                        }
                                    }

                                    // Recorded even when the popup was not shown, so the same
                                    // phrase does not pass this check again.
                                    wordsThatDisplayedTutorial.add(phrase);
                                    TutorialsData.setStringList("words_that_displayed_tutorial", wordsThatDisplayedTutorial);
        				        }
    				        }
    				    }
    				}

    			}
			}


            // Re-attaches the watcher once all edits to the text are done.
            watcher = mMessageEditor.addTheTeltevikTextWatcher();
            watcherRemoved = false;
            assertWatcherIsThis(watcher);

			Log.d(TAG, "ATC end");

			AnalyticsReporter.ReportTiming(Verbosity.Verbose, startTime, "Performance", "After Text Change Processing", String.valueOf(mEditable.length()), TAG, "num chars");

		}
		catch (Exception ex)
		{
		    Log.e(true, TAG, "Caught Exception in Aftet text changed. Message is: " + editable, ex);
		    // Restores the watcher only if it was detached, so a failure mid-pass does not leave
		    // the editor without it.
		    if(watcherRemoved)
		    {
		        assertWatcherIsThis(mMessageEditor.addTheTeltevikTextWatcher());
		    }
		}


	}

	/**
	 * Runs before the text changes, while the text still holds the characters about to go. It
	 * records state for afterTextChanged only when the change shortens the text and the deleted
	 * range ends inside an icon. Growth, same-length swaps and the case start == after == 0 are
	 * ignored.
	 */
	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after)
	{
	    try
	    {

    		long startTime = System.currentTimeMillis();
    		// Cleared first so a stale value never makes afterTextChanged restore text for this
    		// change.
    		mTextToReplaceWith = null;
    		Log.d(TAG, "B4 text changed - start: " + start + " count: " + count + " after: " + after);

    		//This is the case where text is replaced by text of the same length
    		if(after == count)
    		{
    		    Log.d(TAG, "after == count == " + after);
    		    return;
    		}

    		if(count == 4)
    		{
    		    count = 4;
    		}

    		//This is the case where text at the beginning is being deleted
    		if(start == after && after == 0)
    		{
    		    Log.d(TAG, "after == start == 0");
    		    return;

    		}


            //FOR NOW WE ONLY SUPPORT ONE ICON DELETION
            SpannableStringBuilder mutableText = (SpannableStringBuilder) text;

    		// Example: a backspace at offset 4 gives start 4, count 1 and after 0, so the deleted
    		// range ends at offset 5.
    		if(after < count)
    		{
    		    //This means text is being deleted
        		TeltevikImageSpan[] imageSpans = mutableText.getSpans(start + count, start + count, TeltevikImageSpan.class);

                // Spans touching the end offset are fetched; one that starts exactly there lies
                // after the deletion and is ignored. Only the first span found is used.
                if(imageSpans != null && imageSpans.length > 0 && mutableText.getSpanStart(imageSpans[0]) != start + count)
                {
                    // All deleted characters are kept, to be written back after the change.
                    mTextToReplaceWith = text.subSequence(start, start + count ).toString();

                    mStart = start;
                    // mCount becomes the length inserted in place of the deletion, so
                    // afterTextChanged replaces exactly the new characters.
                    mCount = after;


                    mImageSpanToRemove = imageSpans[0];

                    //fire event about deleting this icon
                    try
                    {
                        // The icon id and phrase for the report are looked up in mEditable, the
                        // Editable from the previous afterTextChanged; any failure here only skips
                        // the report.
                        String removedIconId = IconData.getIconIdFromCode(mImageSpanToRemove.getIconCode());

                        int st = mEditable.getSpanStart(mImageSpanToRemove);
                        int e = mEditable.getSpanEnd(mImageSpanToRemove);
                        TeltevikSuggestionSpan[] suggestionSpans = mEditable.getSpans(st, e, TeltevikSuggestionSpan.class);

                        TeltevikSuggestionSpan suggestionSpanForTheReplacedImage = null;

                        Phrase p = null;
                        String phraseString = null;
                        if(suggestionSpans != null && suggestionSpans.length > 0)
                        {
                            for(TeltevikSuggestionSpan ss : suggestionSpans)
                            {
                                int strt = mEditable.getSpanStart(ss);
                                int end = mEditable.getSpanEnd(ss);

                                // The phrase is taken from the suggestion span with exactly the
                                // icon's range.
                                if(strt == st && end == e)
                                {
                                    suggestionSpanForTheReplacedImage = ss;
                                    break;
                                }
                            }
                        }

                        if(suggestionSpanForTheReplacedImage == null)
                        {
                            Log.e(true, TAG, "There was no suggestion span for a replaced image span: " + removedIconId);
                        }
                        else
                        {
                            //get phrase
                            p = suggestionSpanForTheReplacedImage.getPhrase();
                            if(p == null)
                            {
                                Log.e(true, TAG, "There is a deleting, but phrase is null: " + removedIconId);
                            }
                            else
                            {
                                //get phrase string from phrase
                                phraseString = Phrase.getPhraseSubphraseString(p.getName(), p.getPartToReplace());
                            }
                        }

                        // Reports a backspace deletion with the phrase, whether the icon is
                        // unlocked and whether it came from the emoticons button.
                        AnalyticsReporter.reportPhrasesEvent(PhrasesEventAction.backspaceDelete
                                , mMessageEditor.getMessageId()
                                , p
                                , null
                                , TeltevikStoreManager.isIconUnlocked(removedIconId)
                                , removedIconId
                                , mImageSpanToRemove == null ? false : mImageSpanToRemove.isFromEmoticonsButton()
                                , false
                                , null
                                , 0
                                , null
                                , 0
                                , 0
                                , 0
                                , 0
                                , 0
                                , 0
                                , 0
                                , 0);

                        //and fire this event to GA
                        GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Deleted Icon", removedIconId, phraseString, 0);
                    }
                    catch (Exception ex)
                    {
                        Log.e(true, TAG, "Caught exception while firing icon deleted event", ex);
                    }

                }

    		}

            Log.d(TAG, "BTC end");

            AnalyticsReporter.ReportTiming(Verbosity.Verbose, startTime, "Performance", "B4 Text Change Processing", String.valueOf(text.length()), TAG, "num chars");
        }
		catch (Exception ex)
		{
		    Log.e(true, TAG, "Caught Exception in beforeTextChanged", ex);
		}
	}

	/**
	 * Runs between the other two callbacks. It flags the change for deletion when the count
	 * characters inserted at start equal mDoNotAddThisText exactly. mNeedToDelete is reset first,
	 * so the flag lasts for one change only.
	 */
	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count)
	{
	    mNeedToDelete = false;

	    try
	    {
    	    if(mDoNotAddThisText != null && mDoNotAddThisText.length() == count && mDoNotAddThisText.equals(text.subSequence(start, start+count).toString()))
        	{
        	    mNeedToDelete = true;
        	    mStart = start;
        	    mCount = count;
        	}
	    }
	    catch (Exception ex)
	    {
	        Log.e(true, TAG, "Caught Exception in onTextChanged", ex);
	    }



	}


	/**
	 * Shows the tutorial as a popup the size of the display, centred over the editor's window. It
	 * draws an ellipse around the chosen phrase and places a tap hint image beside it.
	 */
	private void showTutorialPopupWindow()
	{

        Display display = ((WindowManager)mMessageEditor.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Rect screenRect = new Rect();
        Window win = ((Activity)mMessageEditor.getContext()).getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(screenRect);
        // The visible frame's top is used as the status bar height, which is taken off the screen
        // height when placing the hint.
        int statusBarHeight = screenRect.top;


        // Recomputed from the current layout; when the result is null, nothing is shown.
        mMarkedWordRect = calculateMarkedWordRect();
        if(mMarkedWordRect == null)
        {
            Log.w(true, TAG, "mMarkedWordRect is null, so not showing tutorial");
            return;
        }

        mTutorialView.setHighlightEllipseValues(mMarkedWordRect);


        ImageView tapInstructionsImage = (ImageView) mTutorialView.findViewById(R.id.teltevik_tutorial_instructions_image);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)mMessageEditor.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Returns the hint drawable and its left and top margins in one array.
        int[] imageAndMargin = getTapInstructionsImageAndMargin(displaymetrics.widthPixels, displaymetrics.heightPixels - statusBarHeight, mMarkedWordRect);

        tapInstructionsImage.setImageResource(imageAndMargin[0]);
        LayoutParams tapInstructionsLayoutParams = (LayoutParams) tapInstructionsImage.getLayoutParams();
        tapInstructionsLayoutParams.leftMargin = imageAndMargin[1];
        tapInstructionsLayoutParams.topMargin = imageAndMargin[2];
        tapInstructionsImage.setLayoutParams(tapInstructionsLayoutParams);


        // Built once; later showings only update its width and height to the display size.
        if (mTutorialWindow == null)
        {
            mTutorialWindow = new TeltevikTutorialPopupWindow(mTutorialView, display.getWidth(), display.getHeight(), true);

        } else
        {
            Log.i(TAG, "fffff");
            mTutorialWindow.setWidth(display.getWidth());
            mTutorialWindow.setHeight(display.getHeight());
        }

        // This mode means the popup need not interact with the input method, so it can be placed
        // over the soft keyboard.
        mTutorialWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        mTutorialWindow.showAtLocation(mMessageEditor, Gravity.CENTER, 0, 0);

	}


    /**
     * Gets information about a marked word
     * @param screenWidth - screen width, excluding systembar
     * @param screenHeight - screen height, excluding systembar
     * @param markedWordRect - the marked word's location on screen
     * @return array of 3 elements: 1. resource id 2. left margin 3. top margin
     */
	private int[] getTapInstructionsImageAndMargin(int screenWidth, int screenHeight, Rect markedWordRect)
	{
	    // Picks the hint by the quadrant of the word's centre, with ties going to left and upper.
	    // A word in the upper half gets the hint below it, and one in the lower half gets it
	    // above. Example: on a 1080 by 1800 area, a centre at (300, 400) takes the bottom-left
	    // drawable with a left margin of 300 and the word's bottom as the top margin.
	    if(screenWidth / 2 >= markedWordRect.centerX())
	    {
	        //left side
	        if(screenHeight / 2 >= markedWordRect.centerY())
	        {
	            return new int[] {R.drawable.teltevik_tutorial_bottom_left, markedWordRect.centerX(), markedWordRect.bottom};
	        }
	        else
            {
	            //there is a need to consider also the height of the image, because the top margin is from top
	            BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext().getResources().getDrawable(R.drawable.teltevik_tutorial_top_left);
	            // The top margin is raised by the bitmap height so the image ends at the word's
	            // top edge.
	            return new int[] {R.drawable.teltevik_tutorial_top_left, markedWordRect.centerX(), markedWordRect.top - bd.getBitmap().getHeight()};
            }
	    }
	    else
    	{
            //right side
            if(screenHeight / 2 >= markedWordRect.centerY())
            {
                //there is a need to consider also the width of the image, because the left margin is from left

                BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext().getResources().getDrawable(R.drawable.teltevik_tutorial_bottom_right);
                // The left margin is shifted by the bitmap width so the image's right edge lands
                // on the word's centre.
                return new int[] {R.drawable.teltevik_tutorial_bottom_right, markedWordRect.centerX() - bd.getBitmap().getWidth(), markedWordRect.bottom};
            }
            else
            {
                //there is a need to consider also the height and width of the image, because the margins are from top and left

                BitmapDrawable bd = (BitmapDrawable) mMessageEditor.getContext().getResources().getDrawable(R.drawable.teltevik_tutorial_top_right);
                // Both shifts apply, so the image's bottom-right corner meets the word's top edge
                // at its centre x.
                return new int[] {R.drawable.teltevik_tutorial_top_right, markedWordRect.centerX() - bd.getBitmap().getWidth(), markedWordRect.top - bd.getBitmap().getHeight()};
            }
        }

	}


	/**
	 * Maps the chosen span's text offsets to a screen rectangle, measured from below the status
	 * bar and padded by a margin.
	 */
	private Rect calculateMarkedWordRect()
	{

	    Rect screenRect = new Rect();
        Window win = ((Activity)mMessageEditor.getContext()).getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(screenRect);
        // The visible frame's top stands for the status bar height and is subtracted from y, so
        // the rectangle is relative to the area under it.
        int statusBarHeight = screenRect.top;

	    // Requires mTeltevikSuggestionSpanForTutorial to be set; both callers run only after one
	    // was chosen.
	    int start = mEditable.getSpanStart(mTeltevikSuggestionSpanForTutorial);
        int end = mEditable.getSpanEnd(mTeltevikSuggestionSpanForTutorial);

        // The corner points for the span's start and end offsets are relative to the editor;
        // adding its screen location makes them absolute.
        Point upperLeftCorner = mMessageEditor.getPointOfPositionInText(start, true);
        Point lowerRightCorner = mMessageEditor.getPointOfPositionInText(end, false);

        if(upperLeftCorner != null && lowerRightCorner != null)
        {
            int[] location = new int[2] ;
            mMessageEditor.getLocationOnScreen(location);


            // Seven density-independent pixels converted to pixels, for example 14 at density 2.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, mMessageEditor.getContext().getResources().getDisplayMetrics());

            Log.i("DEVTAG", String.valueOf(location[0] + upperLeftCorner.x) + ", " + String.valueOf(location[1] + upperLeftCorner.y) + ", " + String.valueOf(location[0] + lowerRightCorner.x) + ", " + String.valueOf(location[1] + lowerRightCorner.y));
            // Top and bottom both come from the start point's y, so the rectangle is twice the
            // margin tall. Example: an editor at (0, 300), corners (40, 20) and (140, 50), a
            // status bar of 50 and a margin of 14 give Rect(26, 256, 154, 284).
            return new Rect(location[0] + upperLeftCorner.x - margin, location[1] + upperLeftCorner.y - statusBarHeight - margin, location[0] + lowerRightCorner.x + margin, location[1] + upperLeftCorner.y - statusBarHeight + margin);
        }
        // Null when either corner point is unavailable, and the callers then skip the tutorial.
        return null;
	}




	/**
	 * Checks that the watcher the editor removed or added is this one. A mismatch is only logged
	 * and the pass carries on.
	 */
	private void assertWatcherIsThis(ITeltevikTextWatcher watcher)
	{
	    if(!this.equals(watcher))
        {
            Log.e(true, TAG, "Removed or added a text watcher which is not this");
        }
	}




}
