/*
 * An EditText that hands touch, pre-IME key, context-menu, selection and text-watcher calls to a
 * shared helper built in the constructor; the helper reaches the stock behaviour back through the
 * callSuper* methods. Tapping inside a suggestion span opens a popup of icons for that span's
 * phrase. Picking an icon lays an image over the phrase's part to replace, and a revert item turns
 * an existing image span back into a plain word marker. Setting empty text over non-empty text
 * reports the old message and its recognized phrases first. Every setText call gives the view a
 * new message id.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TutorialsData;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.quick.action.ActionItem;
import com.teltevik.quick.action.QuickAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An {@link EditText} that marks recognized phrases in the text as suggestions. Tapping a suggestion
 * shows a popup with icons that can replace the phrase, and an option to revert an icon back to text.
 * <p>
 * Each message gets a UUID. When the text is cleared, the previous message and the
 * {@link RecognizedPhrase}s found in it are reported, and a new UUID is generated.</p>
 */

public class TeltevikEditText extends EditText implements ISuggestionDisplayer, ITeltevikGestureResponder, ITeltevikTextEditor
{	
	/**
	 * Holds the logic shared with the text-view variant. It stays null in the layout editor,
	 * because the constructors skip creating it there.
	 */
	private TeltevikEditTextAndTextViewCommonPart mTeltevikEditTextAndTextViewerCommonPart;
	
	//	#################################
	//	CONSTANTS
	//	#################################
	
	private static final String TAG = "Edit Text";
	/**
	 * File name of the revert icon. It is loaded through the drawables cache and is also the key
	 * used to look up its IconData in the parser's icon-id map.
	 */
	private static final String REVERT_TO_TEXT = "revert_to_text.png";
	
	//	#################################
	//	CTOR
	//	#################################
	
	public TeltevikEditText(Context context) 
	{
		// Goes through the two-argument constructor, so the helper is created in one place.
		this(context,null);
	}
	
	public TeltevikEditText(Context context, AttributeSet attributeSet) 
	{
		super(context, attributeSet);
		
		// The layout editor gets a plain EditText with no helper, so it needs no library state.
		if(!isInEditMode())
		{
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
		}
	}
	
	public TeltevikEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		if(!isInEditMode())
		{
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
		}
	}
	
	/**
	 * Action id of the revert item. Icon items take ids from 0 upward, so -1 cannot clash with
	 * them.
	 */
	private static final int REMOVE_ICON_ID = -1;
	/**
	 * Field initializers run after the super constructor returns. Any id set by a setText call
	 * made during super construction is replaced here.
	 */
	private UUID mMessageId = UUID.randomUUID();
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		try
		{
			// The helper decides the result and reaches the stock handler through
			// callSuperOnTextContextMenuItem. On an exception the item is reported as handled.
			return mTeltevikEditTextAndTextViewerCommonPart.onTextContextMenuItem(id);
		}
		catch(Exception ex)
		{
			Log.e(true,TAG,"Caught Exception onTextContextMenuItem. id is: " + id,ex);
			return true;
		}
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) 
	{
		try
		{
			// Delegated like the other input hooks, and the helper calls back through
			// callSuperDispatchKeyEventPreIme. Returning true on an exception consumes the key.
			return mTeltevikEditTextAndTextViewerCommonPart.dispatchKeyEventPreIme(event);
		}
		catch(Exception ex)
		{
			Log.e(true, TAG, "Caught Exception in dispatchKeyEventPreIme. Event is: " + event, ex);
			return true;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		
		try
		{
			// Tap detection happens in the helper, which ends up in onSingleTap; the stock
			// handling is reached through callSuperOnTouchEvent.
			return mTeltevikEditTextAndTextViewerCommonPart.onTouchEvent(event);
		}
		catch (Exception ex)
		{
			Log.e(true, TAG, "Caught excedption in onTouchEvent. Event is: " + event,ex);
			return true;
		}
	}

	//	#################################################################
	//	DISPLAYING/REMOVING SUGGESTIONS 
	//	#################################################################
	
	@Override
	public void displaySuggestions(final TeltevikSuggestionSpan suggestionSpan,
			final ITeltevikDataParser parser)
	{
		long startTime = System.currentTimeMillis();
		final Phrase phrase = suggestionSpan.getPhrase();
		
		Spannable text = getText();
		
		// Start and end of the tapped span, passed through Utils.setMaxMinStartEnd before being
		// read back as start and end.
		int[] startEnd = new int[]{text.getSpanStart(suggestionSpan),text.getSpanEnd(suggestionSpan)};
		Utils.setMaxMinStartEnd(startEnd);
		int start = startEnd[0];
		int end = startEnd[1];
		
		// Holds the anchor points above and below the phrase, which are passed to show. When null,
		// nothing is shown and no analytics are sent.
		Point[] centerPoints = mTeltevikEditTextAndTextViewerCommonPart.calculateCenterPointsForAboveAndBelowLine(start, end);
		//return if cannot calculate center point
		if(centerPoints == null) 
		{
			Log.w(true, TAG, "Not displaying suggestions since cannot calculate center point of text in the control");
			return;
		}
		
		final List<IconData> icons = 
				TeltevikPhraseReplacementData.getListOfIconsForPhrase(phrase, parser);
		
		QuickAction quickAction = mTeltevikEditTextAndTextViewerCommonPart.createAndSetNewQuickAction(this, parser, true);
		
		// Counts the items added to the popup. The value of each icon item is also its action id,
		// so the ids run 0, 1, 2 with no gaps.
		int pos = 0;
		
		//we always add action items after calculating the center point
		final StringBuilder iconNamesForAnalytics = new StringBuilder();
		final List<String> iconNamesList = new ArrayList<String>();
		for (IconData icon : icons)
		{
			// An icon whose drawable fails to load is skipped without incrementing pos, so the
			// remaining ids stay contiguous.
			Drawable d = TeltevikDrawablesCache.getDrawable
					(icon.getFileName(),
					TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth,
					TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight,
					true,
					"Suggestion popup");
			if(d == null)
			{
				Log.e(true,TAG,"Icon does not exist even though it is in the map. Icon name: " + icon.getFileName()+ ". Phrase: " + phrase);
				continue;
			}
			
			ActionItem actionItem = new ActionItem(pos,null,d, icon, icon);
			iconNamesForAnalytics.append(icon.getFileName());
			iconNamesList.add(icon.getFileName());
			iconNamesForAnalytics.append(", ");
			quickAction.addActionItem(actionItem);
			pos++;
			// With a limit of 3, the loop stops right after the third item, when pos reaches 3.
			// The revert item is added after this loop, so the popup can hold one item more than
			// the limit.
			if(pos >= TeltevikPrivateConfig.getInstance().maxNumberOfIconsInSuggestionPopup)
			{
				Log.w(true,TAG,"Not taking more icons to suggestion popup because reached limit set in config of: " + pos);
				break;
			}
		}
		
		//If the phrase is already covered by an icon, add an action item for reverting it back to text
		final String previousImageName;
		// Any image span overlapping the phrase range means it is already covered by an icon. Only
		// the first one found counts as the previous image.
		final TeltevikImageSpan[] imageSpans = getText().getSpans(start, end, TeltevikImageSpan.class);
		
		final TeltevikImageSpan previousImageSpan = imageSpans.length > 0 ? imageSpans[0] : null;
		
		previousImageName = previousImageSpan == null ? null : IconData.getIconIdFromCode(previousImageSpan.getIconCode());
		
		if(previousImageSpan != null)
		{
			Drawable d = TeltevikDrawablesCache.getDrawable(REVERT_TO_TEXT, 
					TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth,
					TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight,
					true,
					"Suggestion popup");

			if(d == null)
			{
				Log.e(true, TAG, "Revert to text icon does not exist. Icon name: " + REVERT_TO_TEXT);
			}
			else
			{
				// The revert item's tag is the image span itself, which the click handler casts
				// back to remove it.
				ActionItem revertToText = new ActionItem(REMOVE_ICON_ID, null, d, 
						imageSpans[0],
						parser.getIconIdsToIconData().get(REVERT_TO_TEXT));
				quickAction.addActionItem(revertToText);
				iconNamesForAnalytics.append(REVERT_TO_TEXT);
				iconNamesList.add(REVERT_TO_TEXT);
				pos++;
			}

		}
		
		// Includes the revert item. It is captured as final for use in the click listener's timing
		// label.
		final int numOfIcons = pos;
		
		// Reached when every drawable failed to load. In that case no popup is shown and the
		// tutorial counter is not incremented.
		if(numOfIcons == 0)
		{
			Log.e(true,TAG,"Could not load any icon files, although they are in the icon map!. Map version is: " + parser.getKeywordsVersion());
			return;
		}
		
		GoogleAnalyticsReporter.reportEvent(
				TeltevikConfiguration.Verbosity.Info,
				"Display Suggestions",
				phrase.getPhraseSubphraseString(),
				iconNamesForAnalytics.toString(),
				0);
		
		String[] iconNamesArray = null;
		if (iconNamesList.size() > 0){
			iconNamesArray = new String[iconNamesList.size()];
			iconNamesList.toArray(iconNamesArray);
		}
		
		AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.tapped, 
				mMessageId,
				phrase, iconNamesArray, 
				false, previousImageName, previousImageSpan == null ? false : previousImageSpan.isFromEmoticonsButton(), false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0);
		
		// Start time of the user's decision, read when the listener reports time to select an
		// icon.
		final long startTimeUserInPopup = System.currentTimeMillis();
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
		{
			// This pos shadows the outer counter and is the clicked item's index; reports send it
			// one-based as pos + 1.
			@Override public void onItemClick(final QuickAction source, int pos, int actionId) 
			{
				try
				{
					Phrase phrase = suggestionSpan.getPhrase();
					
					AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info,
							startTimeUserInPopup,
							"User Action",
							"Time To Select Icon",
							phrase.getPhraseSubphraseString() + " " + Integer.toString(numOfIcons) + " images displayed",
							TAG,
							"The phrase");
					
					ActionItem actionItem = source.getActionItem(pos);
					
					//here we check whether we replace the image with the spannable text
					//or replace raw text with an icon
					
					String selectedIconPath = "X_delete - ";
					
					// The tag type depends on the action id: an TeltevikImageSpan for the revert
					// item, an IconData for every other item.
					if(actionItem.getActionId() == REMOVE_ICON_ID)
					{
						// The tag type follows the action id: the revert item carries a
						// TeltevikImageSpan, and every other item carries an IconData.
						TeltevikImageSpan imageSpan = (TeltevikImageSpan) actionItem.getTag();
						removeImageSpan(imageSpan);
						
						// The deleted icon is looked up by its code. When it is missing, the id
						// derived from the code is used, so the label reads "X_delete - " followed
						// by that id.
						IconData deletedIcon = parser.getIconCodesToIconData().get(imageSpan.getIconCode());
						
						if (deletedIcon == null)
						{
							selectedIconPath += IconData.getIconIdFromCode(imageSpan.getIconCode());
						}
						else
						{
							selectedIconPath += deletedIcon.getFileName(); 
						}
						
						AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.popupDelete, 
								mMessageId,
								phrase, null, 
								TeltevikStoreManager.isIconUnlocked(previousImageName), 
								previousImageName,
								previousImageSpan == null ? false : previousImageSpan.isFromEmoticonsButton(), 
								false, null, 
								0, null, 
								0, 0, 
								pos + 1, 
								iconNamesList.size(),
								0, 0, 0, 0);
					}
					else
					{
						IconData selectedIcon = (IconData) actionItem.getTag();
						
						// Selecting an icon goes through replaceWithIcon, which edits the text
						// with the Teltevik watcher detached.
						onSuggestionSelected(selectedIcon, suggestionSpan, parser);
						
						TeltevikRecentIconsManager.addRecentIcon(selectedIcon.getId());
						
						selectedIconPath = selectedIcon.getFileName();
						
						AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.selected, 
								mMessageId,
								phrase, 
								new String[] {selectedIconPath},
								TeltevikStoreManager.isIconUnlocked(selectedIconPath),
								previousImageName,
								previousImageSpan == null ? false : previousImageSpan.isFromEmoticonsButton(), 
								false, 
								null, 
								0, 
								null, 
								0, 
								0, 
								pos + 1, 
								iconNamesList.size(),
								0, 0, 0, 0);
					}
					
					GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
							"Picked Icon",
							phrase.getPhraseSubphraseString(),
							selectedIconPath,
							0);
					
					// Reported for both a new pick and a revert whenever an image already covered
					// the phrase.
					if(previousImageSpan != null)
					{
						GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
								"Switched Icon",
								phrase.getPhraseSubphraseString(),
								IconData.getIconIdFromCode(previousImageSpan.getIconCode()) + " - " + selectedIconPath,
								0);
					}
				}
				catch(Exception ex)
				{
					Log.e(true, TAG, "Caught excedption in onItemClick. Pos is: " + pos + ". Action id: " + actionId,ex);
				}
			}
		});
		
		// The listener is attached before showing, so a click can never arrive without a handler.
		quickAction.show(centerPoints[0], centerPoints[1]);
		
		TutorialsData.setTimesUserClickedOnSuggestions(TutorialsData.getTimesUserClickedOnSuggestions() + 1);
		
		// icons.size() counts every candidate icon, including any skipped or cut off by the limit.
		AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose, startTime, "Performance", "Display Suggestions Popup", "displayed " + String.valueOf(icons.size()) + " images", TAG, "num icons");
	}

	/**
	 * Replaces the suggestion with the first icon listed for its phrase, with no popup. When there
	 * are no icons, it only logs a warning.
	 */
	void replaceSuggestionWithIcon(TeltevikSuggestionSpan suggestionSpan, ITeltevikDataParser parser)
	{
		final Phrase phrase = suggestionSpan.getPhrase();
		
		List<IconData> icons = TeltevikPhraseReplacementData.getListOfIconsForPhrase(phrase, parser);
		
		if(icons != null && !icons.isEmpty())
		{
			IconData icon = icons.get(0);
			onSuggestionSelected(icon, suggestionSpan, parser);
		}
		else
		{
			Log.w(true, TAG, "No icons for phrase: " + phrase + " . Keywords version is: " + parser.getKeywordsVersion());
		}
	}

	/**
	 * The Teltevik text watcher is detached while the text is edited here so the insertion and the
	 * selection changes are not processed as user typing; it is reattached at the end.
	 */
	private void replaceWithIcon(IconData icon, TeltevikSuggestionSpan suggestionSpan, ITeltevikDataParser parser, boolean isFromSmiliesButton)
	{
		mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher(); 

		// Both bounds are read before the insertion changes the spans. The end is the start plus
		// the length of the part to replace.
		final int startOfReplacementText = getText().getSpanStart(suggestionSpan);
		final int endOfReplacementText = startOfReplacementText + suggestionSpan.getPhrase().getPartToReplace().length();

		TeltevikIconConverter.insertTeltevikIconToText(getContext(),
				getText(), suggestionSpan, icon, parser, isFromSmiliesButton); 

		//we want to make sure the stop is after the replacement text, so that the user will not
		//type the new text under the image span, and the text watcher removes it. 
		if(getSelectionStart() < endOfReplacementText && getSelectionEnd() > startOfReplacementText)
		{
			setSelection(endOfReplacementText);
		}

		// If the icon ends the text and the cursor sits right after it, a space is appended and
		// the cursor moves past it. For "hi cat", the range 3..6 and cursor 6 give the text "hi
		// cat " with the cursor at 7.
		if(getText().length() == getSelectionStart() && getSelectionStart() == endOfReplacementText)
		{
			getText().append(" ");
			setSelection(endOfReplacementText + 1);
		}

		mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

		// The no-extract-UI flag keeps the IME from opening its fullscreen extract editor. It is
		// also stored through setImeOptions, so the view's own options keep it.
		if(TeltevikPrivateConfig.getInstance().isImeFlagNoExtractUiForced)
		{
			outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			setImeOptions(outAttrs.imeOptions);
		}

		return super.onCreateInputConnection(outAttrs);
	}
	
	private void onSuggestionSelected(final IconData selectedIcon, final TeltevikSuggestionSpan suggestionSpan, final ITeltevikDataParser parser) 
	{
		replaceWithIcon(selectedIcon, suggestionSpan, parser, false);
	}

	/**
	 * Turns an icon back into text: the image span is dropped and a word marker span takes its
	 * exact range.
	 */
	private void removeImageSpan(TeltevikImageSpan span)
	{
		Spannable spannableText = getText();

		int start = spannableText.getSpanStart(span);
		int end = spannableText.getSpanEnd(span);
		spannableText.removeSpan(span);
		
		TeltevikWordMarkerSpan markerSpan = new TeltevikWordMarkerSpan();
		spannableText.setSpan(markerSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public void onSingleTap(MotionEvent event) 
	{
		try
		{
			// Here -1 means the touch maps to no text position.
			int pos = mTeltevikEditTextAndTextViewerCommonPart.getPositionOfTouchEventInText(event);
			Log.d(TAG,"pos of touch event in text: " + pos);
			if(pos != -1) 
			{
				// A zero-width query at pos returns every suggestion span that covers the tapped
				// character. Only the first span is opened.
				TeltevikSuggestionSpan[] suggestionSpan = getText().getSpans(pos, pos, TeltevikSuggestionSpan.class);
				if(suggestionSpan.length != 0)
				{
					suggestionSpan[0].onClick(this);
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(true, TAG, "Caught excedption in onSingleTap. Event is: " + event,ex);
		}
	}

	/**
	 * The callSuper methods let the helper run the stock EditText behaviour without recursing into
	 * these overrides.
	 */
	@Override
	public boolean callSuperOnTextContextMenuItem(int id) {
		return super.onTextContextMenuItem(id);
	}

	@Override
	public boolean callSuperOnTouchEvent(MotionEvent event) 
	{
		return super.onTouchEvent(event);
	}

	@Override
	public boolean callSuperDispatchKeyEventPreIme(KeyEvent event) {
		return super.dispatchKeyEventPreIme(event);
	}
	
	@Override
	public Editable getText()
	{
		// Every read of the text first makes sure the Teltevik library is initialized, except in
		// the layout editor.
		if(!isInEditMode())
		{
			TeltevikStatics.makeSureTeltevikIsInitialized(false);
		}
		
		return super.getText();
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type)
	{
		// In the layout editor, the text is set with no initialization and no reporting.
		if(isInEditMode())
		{
			super.setText(text, type);
			return;
		}
		
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		
		try
		{
			// A null text is treated as empty, so it also counts as clearing the field.
			if(text == null)
			{
				text = "";
			}

			if(text.length() == 0) 
			{
				Editable oldText;
				try {
					// getText casts to Editable. If the text is not yet held as an Editable, the
					// cast throws, and an empty Editable stands in so that nothing is reported.
					oldText = getText();
				} catch (ClassCastException ex) {
					oldText = Editable.Factory.getInstance().newEditable("");
					Log.v(TAG,"set text cast exception caught");
				}
				
				if (oldText.length() > 0) {
					GoogleAnalyticsReporter.reportCustomDimention(
							4,
							TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion());
					GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
							"Statistics",
							"Message Sent",
							oldText.toString(),
							text.length());
					
					AnalyticsReporter.reportMessageSentEvent(mMessageId, oldText.toString());
					
					// This must run before super.setText replaces the text, since the spans are
					// read from the old content. Covered phrases are included so their images can
					// be reported.
					ArrayList<RecognizedPhrase> recognizedPhrases = getRecognizedPhrases(true);
					if (recognizedPhrases != null && recognizedPhrases.size() > 0) {
						for (RecognizedPhrase rp : recognizedPhrases) {
							Phrase phrase = rp.phrase;
							String imageName = "Not Replaced";
							
							if (rp.isCoveredByImage()) {
								imageName = rp.imageName;
								
								if(rp.fromButton) {
									imageName = "From button: " + imageName;
								}
							}
	
							GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
									"Sent Phrase Statistics",
									phrase.getPhraseSubphraseString(),
									imageName,
									0);
							
							//we are ready to report statistics of phrase sent
							if (!rp.fromButton) {
								AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.suggested, 
										mMessageId,
										phrase, null, 
										false, 
										null, 
										rp.fromButton,
										false, 
										null, 
										0, 
										null, 
										0, 
										0, 
										0, 
										0,
										0, 0, 0, 0);
								
								if (rp.isCoveredByImage()) {
									AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.sent, 
											mMessageId,
											phrase, new String[] {imageName.replace("From button: ", "")}, 
											TeltevikStoreManager.isIconUnlocked(imageName.replace("From button: ", "")), 
											null, 
											rp.fromButton,
											false, 
											null, 
											0, 
											null, 
											0, 
											0, 
											0, 
											0,
											0, 0, 0, 0);
								}
							}
						}
					}
				}
			}
			
			// A new id is made on every setText, not only when the text is cleared.
			mMessageId = UUID.randomUUID();
	
			try
			{
				super.setText(text, type);
				
				// Null while the super constructor runs its own setText, since the helper is
				// assigned only afterwards.
				if(mTeltevikEditTextAndTextViewerCommonPart != null)
				{
					mTeltevikEditTextAndTextViewerCommonPart.onSetText(getText());
				}
			}
			catch (IndexOutOfBoundsException ex)
			{
				Log.e(true,TAG,"Caught IndexOutOfBoundsException in setText. Text is: " + text + " . Type is: " + type.toString(), ex);
			}
		}
		catch(Exception ex)
		{
			Log.e(true,TAG,"Caught excedption in setText. Text is: " + text,ex);
		}
	}

	/**
	 * Inner record of one suggestion span's phrase, plus the icon id and source of an image span
	 * that exactly covers it.
	 */
	public class RecognizedPhrase {
		public Phrase phrase;
		String imageName;
		boolean fromButton;

		RecognizedPhrase(Phrase phrase) {
			this.phrase = phrase;
			this.imageName = null;
			this.fromButton = false;
		}

		boolean isCoveredByImage() {
			// A null imageName means no image span matched the phrase's exact range.
			if (this.imageName != null) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Returns an empty list for empty text or when there are no suggestion spans. When
	 * includeCoveredByImage is false, only phrases without a covering image are returned.
	 */
	public ArrayList<RecognizedPhrase> getRecognizedPhrases(boolean includeCoveredByImage) {
		Spannable text = getText();
		ArrayList<RecognizedPhrase> result = new ArrayList<RecognizedPhrase>();

		if (text == null || text.length() <= 0)
			return result;

		TeltevikSuggestionSpan[] suggestionSpans = text.getSpans(0, text.length(), TeltevikSuggestionSpan.class);
		if (suggestionSpans == null || suggestionSpans.length <= 0)
			return result;

		for (TeltevikSuggestionSpan ss : suggestionSpans) {
			int start = text.getSpanStart(ss);
			int end = text.getSpanEnd(ss);

			RecognizedPhrase recognizedPhrase = new RecognizedPhrase(ss.getPhrase());

			TeltevikImageSpan[] imageSpans = text.getSpans(start, end, TeltevikImageSpan.class);
			if (imageSpans != null && imageSpans.length > 0) {
				for (TeltevikImageSpan is : imageSpans) {
					int isStart = text.getSpanStart(is);
					int isEnd = text.getSpanEnd(is);
					
					// An image span counts only when it has the same range as the suggestion. For
					// a suggestion at 3..6, an image at 3..6 matches but one at 3..5 does not.
					// When several match, the last one wins.
					if (isStart == start && isEnd == end) {						
						recognizedPhrase.imageName = IconData.getIconIdFromCode(is.getIconCode());
						recognizedPhrase.fromButton = is.isFromEmoticonsButton();
					}
				}
			}

			if (!recognizedPhrase.isCoveredByImage() || includeCoveredByImage) {
				result.add(recognizedPhrase);
			}
		}

		return result;
	}
	@Override
	public void setSelection(int start, int stop)
	{
		try
		{
			// The helper applies its own selection rules and sets the selection through
			// callSuperSetSelection.
			mTeltevikEditTextAndTextViewerCommonPart.setSelection(start, stop);
		}
		catch(Exception ex)
		{
			Log.e(true,TAG,"Caught excedption in setSelection. Start is: " + start + ". stop is: " + stop,ex);
		}
	}
	
	@Override
	public void setSelection(int index)
	{
		try
		{
			// Checked for null because the field is null in the layout editor and during super
			// construction.
			if(mTeltevikEditTextAndTextViewerCommonPart != null)
			{
				mTeltevikEditTextAndTextViewerCommonPart.setSelection(index);
			}
		}
		catch(Exception ex)
		{
			Log.e(true,TAG,"Caught excedption in setSelection. index is: " + index,ex);
		}
	}
	
	@Override
	public void extendSelection(int index)
	{
		try
		{
			mTeltevikEditTextAndTextViewerCommonPart.extendSelection(index);
		}
		catch(Exception ex)
		{
			Log.e(true,TAG,"Caught excedption in extendSelection. index is: " + index,ex);
		}
	}
	
	@Override
	public void selectAll()
	{
		try
		{
			mTeltevikEditTextAndTextViewerCommonPart.selectAll();
		}
		catch(Exception ex)
		{
			Log.e(true,TAG,"Caught excedption in selectAll",ex);
		}
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher)
	{
		// Listener registration goes through the helper, which reaches the platform list through
		// the callSuper listener methods.
		mTeltevikEditTextAndTextViewerCommonPart.removeTextChangedListener(watcher);
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher)
	{
		mTeltevikEditTextAndTextViewerCommonPart.addTextChangedListener(watcher);
	}

	@Override
	public void callSuperSetSelection(int start, int stop) {
		super.setSelection(start, stop);
	}

	@Override
	public void callSuperSetSelection(int index) 
	{
		super.setSelection(index);
	}
	
	@Override
	public void callSuperExtendSelection(int index)
	{
		super.extendSelection(index);
	}
	
	@Override
	public void callSuperSelectAll()
	{
		super.selectAll();
	}

	@Override
	public void callSuperRemoveTextChangedListener(TextWatcher watcher)
	{
		super.removeTextChangedListener(watcher);
	}
	
	@Override
	public void callSuperAddTextChangedListener(TextWatcher watcher)
	{
		super.addTextChangedListener(watcher);
	}

	Point getPointOfPositionInText(int position, boolean fromTop) 
	{
		return mTeltevikEditTextAndTextViewerCommonPart.getPointOfPositionInText(position, fromTop);
	}
	
	/**
	 * Replaces the selection with the phrase's full name and puts the cursor after it. It then
	 * attaches a suggestion span over the part to replace, offset by that part's index in the
	 * phrase. For a selection at 5, with the part at index 5 and length 7, the span covers 10..17.
	 * Finally, the span is covered with the icon.
	 */
	public void insetTextCoveredWithIcon(IconData selectedIcon, int selectionStart, int selectionEnd, Phrase phrase, ITeltevikDataParser parser, boolean isFromSmiliesButton) {
		Log.d(TAG,"in insetTextCoveredWithIcon");
		// The watcher is kept off during these edits so the inserted name is not processed as
		// typing.
		mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();
		
		String phraseName = phrase.getName();
		
		//replace the selection with the phrase text and move the cursor after it
		
		getText().replace(selectionStart, selectionEnd,phraseName,0,phraseName.length());
		setSelection(selectionStart + phraseName.length());
		
		int indexOfPartToReplace = selectionStart + phrase.getIndexOfPartToReplaceInPhrase();
		
		TeltevikSuggestionSpan ass = new TeltevikSuggestionSpan(phrase, this);
		
		//we add the span to the appropriate indexes.
		getText().setSpan(ass,
				indexOfPartToReplace,
				indexOfPartToReplace + phrase.getPartToReplace().length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		replaceWithIcon(selectedIcon, ass, parser, isFromSmiliesButton);
		
		Log.d(TAG,"in insetTextCoveredWithIcon - adding back text changed listener..");
		mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}
	
	@Override
	public ITeltevikTextWatcher addTheTeltevikTextWatcher()
	{
		return mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}

	@Override
	public ITeltevikTextWatcher removeTheTeltevikTextWatcher()
	{
		return mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();
	}
	
	/**
	 * Returns the id of the message being composed; it changes on every setText.
	 */
	public UUID getMessageId() {
		return mMessageId;
	}
}
