/*
 * An EditText replacement that covers recognized phrases in the typed text with icon image spans,
 * and lets the user swap or remove an icon through a contextual popup. Most touch, key,
 * context-menu, selection and text-watcher calls are forwarded to a shared
 * TeltevikEditTextAndTextViewCommonPart. The public callSuper* methods reach the inherited
 * EditText versions that those overrides bypass. displaySuggestions builds and shows a
 * ContextualPopup for a suggestion span, and the user's pick comes back through an EventAggregator
 * listener registered in the constructor. That listener rewrites the spans through
 * replaceWithIcon, or inserts an extra phrase covered by an animated gif. setText decodes new text
 * into spans, renews the message id, and treats clearing non-empty text as a send;
 * onSendingMessage then reports the recognized phrases to analytics.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.ITeltevikImageSpan.AssetProvider;
import com.teltevik.ITeltevikImageSpan.IconSelectionOrigin;
import com.teltevik.ITeltevikImageSpan.ImageSpanMetadata;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.AnalyticsReporter.PhrasesEventAction;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.utils.ContextualEventData;
import com.teltevik.contextual.ContextualPopup;
import com.teltevik.data.TeltevikAnimatedAssetInfo;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.GiphyIconData;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.quick.action.ContextualItemSelectedByUserEvent;
import com.teltevik.quick.action.ContextualPopupCreationContext;
import com.teltevik.quick.action.EventAggregator;
import com.teltevik.quick.action.IEvent;
import com.teltevik.quick.action.IEventListener;
import com.teltevik.service.utils.TeltevikAction;
import com.teltevik.service.utils.TeltevikServiceUtils;
import com.teltevik.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;

/**
 *
 * Teltevik EditText – A class which is a drop in replacement for {@link android.widget.EditText} .<br>
 * <br>
 * This view automatically replaces recognized phrases in the text with icons<br>
 * and lets the user touch the icons to choose a better icon to represent a suggested word or phrase in the text field.<br>
 * <br>
 * Use {@link #getOriginalText()} to get the text with the icons converted back to their text values.<br>
 *
 * @see {@link #registerContentSelectedListener}
 * @see {@link #unregisterContentSelectedListener}
 *
 */
public class TeltevikEditText extends EditText implements ISuggestionDisplayer, ITeltevikGestureResponder,
		ITeltevikTextEditor {
	private static final String TAG = "TeltevikEditText";
	/**
	 * Should be passed to contextual events to revert icon to the text.
	 * 
	 * 
	 */
	public static final int REVERT_TO_TEXT = 374;

	/**
	 * Only the two- and three-argument constructors create this, and only when not in edit mode,
	 * so it stays null in layout previews. It is also null while the superclass constructor runs.
	 * addTextChangedListener, removeTextChangedListener and setSelection(int) check for null
	 * before using it.
	 */
	private TeltevikEditTextAndTextViewCommonPart mTeltevikEditTextAndTextViewerCommonPart;

	/**
	 * Identifies the current message in analytics events and is returned by getMessageId. setText
	 * replaces it with a fresh random UUID whenever it receives a text object different from the
	 * current Editable.
	 */
	private UUID mMessageId = UUID.randomUUID();

	/**
	 * The word marker drawn as selected for the open popup. displaySuggestions deselects the
	 * previous one before replacing it, and both the popup's dismiss listener and the selection
	 * listener set it back to null.
	 */
	private ITeltevikWordMarkerSpan mActiveMarkerSpan;

	/**
	 * A HashSet, so registering the same listener twice keeps a single entry and it is notified
	 * once per gif.
	 */
	private HashSet<onContentSelectedListener> mContentSelectedListeners = new HashSet<onContentSelectedListener>();
	/**
	 * When true, a picked gif is written into the text as an icon, and listeners hear of it only
	 * in onSendingMessage. When false, listeners are called at selection time and the text is left
	 * unchanged.
	 */
	private boolean showIndicationForGifSelectionInEditText = true;

	/**
	 * When we return from landscape to portrait mode, we will show the popup again
	 */
	private static boolean ignoredDueToLandscape = false;

	/**
	 * The last popup built by displaySuggestions. The background callback dismisses it, and the
	 * selection listener routes emoticon picks through it; when it is null, a non-revert emoticon
	 * pick replaces nothing.
	 */
	private ContextualPopup popup;

	/**
	 * Assigned only on API 14 and above, so it is null on older versions. onAttachedToWindow and
	 * onDetachedFromWindow check it before registering or unregistering.
	 */
	private ComponentCallbacks2 mGoingToBackgroundCallbacks;

	/**
	 * Callback for when a giphy is selected.
	 * 
	 */
	public interface onContentSelectedListener {
		/**
		 * Called when a giphy is selected.
		 * 
		 * @param data
		 *            the data of the selected giphy. can be used to retrieve its datsa and pass to the
		 *            {@link #onGiphyRemoved}.
		 */
		void onGiphySelected(GiphySelectedData data);

		/**
		 * When a giphy is removed from the EditText.
		 * 
		 * @param data
		 *            the data of the giphy that was removed.
		 */
		void onGiphyRemoved(GiphySelectedData data);

		/**
		 * Pairs the gif's JSON entry with a byte size. The selection listener builds one per gif
		 * pick and either hands it straight to listeners or stores it in the icon's
		 * iconSelectionTag, where sendIndicationOfSelectedAnimatedGifs finds it at send time.
		 */
		public static class GiphySelectedData {
			/**
			 * the json entry from the giphy service.
			 */
			public JSONObject jsonEntry;
			/**
			 * the size of the gif in bytes
			 */
			public int size;

			public GiphySelectedData(JSONObject jsonEntry, int size) {
				super();
				this.jsonEntry = jsonEntry;
				this.size = size;
			}
		}
	}

	/**
	 * Passes null attributes to the two-argument constructor, so this form gets the same setup.
	 */
	public TeltevikEditText(Context context) {
		this(context, null);
	}

	/**
	 * Outside edit mode it builds the common part first, then subscribes to popup selection events
	 * and to background trimming. In edit mode none of this runs and the common part stays null.
	 */
	public TeltevikEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
			registerToContentSelectedEvents();
			registerGoingToBackgroundDetector();
		}
	}

	/**
	 * Same setup as the two-argument constructor, with an explicit default style.
	 */
	public TeltevikEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
			registerToContentSelectedEvents();
			registerGoingToBackgroundDetector();
		}
	}

	/**
	 * ComponentCallbacks2 exists from API 14 onward, so below that level no callback is created.
	 * Popups then are not dismissed when the app goes to the background.
	 */
	@SuppressLint("NewApi")
	private void registerGoingToBackgroundDetector() {
		if (Utils.isAndroidVersionAtLeast(14)) {
			mGoingToBackgroundCallbacks = new ComponentCallbacks2() {
				@Override
				public void onConfigurationChanged(Configuration newConfig) {

				}

				@Override
				public void onLowMemory() {

				}

				@Override
				public void onTrimMemory(int level) {
					// TRIM_MEMORY_UI_HIDDEN is delivered when the app's UI is no longer visible,
					// so a popup that is still showing is dismissed. Other trim levels are
					// ignored.
					if (level == TRIM_MEMORY_UI_HIDDEN) {
						if (popup != null && popup.isShowing()) {
							Log.i(TAG, "Dismissing popup since going to background");
							popup.dismiss();
						}
					}
				}
			};
			// Registered on the view's context. onDetachedFromWindow unregisters it and
			// onAttachedToWindow adds it back.
			getContext().registerComponentCallbacks(mGoingToBackgroundCallbacks);
		}
	}

	/**
	 * Subscribes to the shared EventAggregator under the key "TeltevikEditText". Only
	 * ContextualItemSelectedByUserEvent is acted on. Any other event still reaches the finally
	 * block, which closes all open popups.
	 */
	private void registerToContentSelectedEvents() {
		EventAggregator.getInstance().register("TeltevikEditText", new IEventListener() {
			@Override
			public void notify(IEvent event) {
				try {
					// Events of other types become null here, so the whole body is skipped for
					// them.
					ContextualItemSelectedByUserEvent contextualItemSelectedByUserEvent = event instanceof ContextualItemSelectedByUserEvent ? (ContextualItemSelectedByUserEvent) event
							: null;
					if (contextualItemSelectedByUserEvent != null) {

						final IconData selectedIcon = contextualItemSelectedByUserEvent.assetInfo.getIconData();
						Phrase phrase = contextualItemSelectedByUserEvent.popupCreationContext.phrase;
						TeltevikSuggestionSpan suggestionSpan = contextualItemSelectedByUserEvent.popupCreationContext.suggestionSpan;
						IconSelectionOrigin selectionOrigin = contextualItemSelectedByUserEvent.popupCreationContext.selectionOrigin;
						final int pos = contextualItemSelectedByUserEvent.selectedGridItemInfo.getPosition();
						int rowNum = contextualItemSelectedByUserEvent.selectedGridItemInfo.getRow();
						int numRows = contextualItemSelectedByUserEvent.selectedGridItemInfo.getNumRows();
						int columnNum = contextualItemSelectedByUserEvent.selectedGridItemInfo.getColumn();
						int numColumns = contextualItemSelectedByUserEvent.selectedGridItemInfo.getNumColumns();
						int totalNumberOfItems = contextualItemSelectedByUserEvent.selectedGridItemInfo.getTotalNumberOfItems();
						final ITeltevikImageSpan previousImageSpan = contextualItemSelectedByUserEvent.popupCreationContext.previousImageSpan;
						// previousIcon is null when the phrase was still plain text before the
						// popup opened.
						final IconData previousIcon = previousImageSpan == null ? null : previousImageSpan.getIcon();

						TeltevikPrivateConfig cfg = TeltevikPrivateConfig.getInstance();
						// There are three outcomes. An animated gif is handled, but only from the
						// Giphy provider; other providers are logged. An emoticon or emoji is
						// either reverted to text or replaces the phrase. Any other selection gets
						// only the timing report below.
						if (selectedIcon != null && (selectedIcon.assetType == AssetType.AnimatedGif)) {
							if (selectedIcon.assetProvider == AssetProvider.Giphy) {
								// For gifs the asset info is cast to TeltevikAnimatedAssetInfo to
								// reach the JSON entry and the low-quality gif URL.
								JSONObject json = ((TeltevikAnimatedAssetInfo) contextualItemSelectedByUserEvent.assetInfo).getJson();

								// Looks up the already loaded low-quality gif in the Volley image
								// cache, using the same size limits that caching used, to learn
								// its real byte size.
								Object anim = Volley.getImageLoader()
										.getCached(
												((TeltevikAnimatedAssetInfo) contextualItemSelectedByUserEvent.assetInfo).getLowQualityAnimatedGifUrl(),
												cfg.getMaxWidthForCache(selectedIcon),
												cfg.getMaxHeightForCache(selectedIcon), selectedIcon.getFileName());

								// This value is used when the cache holds no byte array for this
								// gif. For example, a cached 150000-byte array replaces it with
								// 150000.
								int size = 220 * 1000;// 220KB

								if (anim != null && anim instanceof byte[]) {
									size = ((byte[]) anim).length;
								}

								final onContentSelectedListener.GiphySelectedData data = new onContentSelectedListener.GiphySelectedData(json, size);

								// With indication on, the icon carries the data in
								// iconSelectionTag, and the phrase name is inserted after the
								// phrase and covered by the gif icon. With it off, every
								// registered listener gets the data immediately.
								if (showIndicationForGifSelectionInEditText) {
									selectedIcon.iconSelectionTag = data;
									insetTextCoveredWithIconAfterPhrase(selectedIcon, suggestionSpan, phrase, new ImageSpanMetadata(selectedIcon,
											selectionOrigin));
								} else {
									for (onContentSelectedListener listener : mContentSelectedListeners) {
										listener.onGiphySelected(data);
									}
								}

								AnalyticsReporter.reportContextualEvent(new ContextualEventData(PhrasesEventAction.selected, mMessageId, phrase,
										new IconData[] { selectedIcon }, TeltevikStoreManager.isIconUnlocked(selectedIcon), null, false, null, 0, null, 0,
										0, pos, totalNumberOfItems, rowNum, columnNum, numRows, numColumns, 0, null, null, new ImageSpanMetadata(
												selectedIcon, selectionOrigin), -1));

								GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Picked Animated Gif-" + selectionOrigin,
										phrase.getPhraseSubPhraseString(), ((GiphyIconData) selectedIcon).idInGiphy, 0);
							} else {
								Log.w(true, TAG, "User selected animated Gif with provider which is not Giphy: " + selectedIcon.assetProvider);
							}
						} else if (selectedIcon != null && (selectedIcon.assetType == AssetType.Emoticons || selectedIcon.assetType == AssetType.Emoji)) {
							// A one-element array, so the anonymous callback below can write the
							// chosen file name back. It starts with a delete prefix, which the
							// revert branch completes with the old icon's file name.
							final String[] selectedIconPath = { "X_delete - " };

							// REVERT_TO_TEXT as the icon id means the user chose to remove the
							// icon. The text is restored and the suggestion span is dropped
							// (keepSuggestionSpan is false). This branch dereferences
							// previousImageSpan, so it expects an icon to be present already.
							if (selectedIcon.id == REVERT_TO_TEXT) {
								replaceImageWithItsText(previousImageSpan, suggestionSpan, false);
								assert previousImageSpan != null;
								selectedIconPath[0] += previousImageSpan.getIcon().getFileName();
							} else if (popup != null) {
								// Emoticon picks go through the popup's locked-icon handling
								// first. The action then replaces the text, records the icon as
								// recent and reports the selection.
								popup.handleLockedIconSelectedEvent(contextualItemSelectedByUserEvent, new TeltevikAction<Boolean>() {
									@Override
									public void call(Boolean success) {
										onSuggestionSelected(selectedIcon, previousImageSpan, suggestionSpan,
												selectionOrigin);
										selectedIconPath[0] = selectedIcon.getFileName();
										// Only emoticon and emoji picks made through this action
										// are added to recent icons; gif picks and reverts are
										// not.
										TeltevikRecentIconsManager.addRecentIcon(selectedIcon.id, selectedIcon.assetType);

										AnalyticsReporter.reportContextualEvent(new ContextualEventData(PhrasesEventAction.selected, mMessageId, phrase,
												new IconData[] { selectedIcon }, TeltevikStoreManager.isIconUnlocked(selectedIcon), previousIcon, false,
												null, 0, null, 0, 0, pos + 1, totalNumberOfItems, rowNum, columnNum, numRows, numColumns, 0, null, null,
												new ImageSpanMetadata(selectedIcon, selectionOrigin), -1));
									}
								});
							}

							GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Picked Icon-" + selectionOrigin, phrase.getPhraseSubPhraseString(),
									selectedIconPath[0], 0);
							if (previousImageSpan != null) {
								GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Switched Icon", phrase.getPhraseSubPhraseString(), previousImageSpan
										.getIcon().getFileName() + " - " + selectedIconPath[0], 0);
							}

							mActiveMarkerSpan = null;
						}

						// Runs for every selection event, including gifs and unrecognized asset
						// types. The time is measured from when displaySuggestions created the
						// popup context.
						AnalyticsReporter.ReportTiming(Verbosity.Info, contextualItemSelectedByUserEvent.popupCreationContext.startTimeUserInPopup,
								"User Action", "Time To Select Icon", phrase.getPhraseSubPhraseString(), "TeltevikEditText", "The phrase");

						mActiveMarkerSpan = null; // dismiss marking
					}

				} catch (Exception e) {
					Log.e(true, TAG, "on selected contextual content by user exception", e);
				} finally {
					// Runs even after an exception, so every handled event ends with all
					// contextual popups closed.
					ContextualPopup.dismissAllOpenPopups();
				}

			}
		});
	}

	/**
	 * On any Throwable from the common part, the failure is logged and the item is reported as
	 * handled by returning true.
	 */
	@Override
	public boolean onTextContextMenuItem(final int id) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.onTextContextMenuItem(id);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception onTextContextMenuItem. id is: " + id, ex);
		}
		return true;
	}

	/**
	 * register to content selected listeners to get callback when a giphy is selected or removed.
	 * 
	 * @param listener
	 *            listener to add.
	 * @param showIndicationForGifSelectionInEditText
	 *            indicate whether a location reference to a gif should be displayed in the edit text after it was selected when the message is sent (not displayed
	 *            in the edit text ui).
	 * 
	 * @see onContentSelectedListener
	 */
	public void registerContentSelectedListener(onContentSelectedListener listener, boolean showIndicationForGifSelectionInEditText) {
		// The flag is a single field, so the most recent registration decides gif behavior for
		// every listener.
		this.showIndicationForGifSelectionInEditText = showIndicationForGifSelectionInEditText;
		mContentSelectedListeners.add(listener);
	}

	/**
	 * removes the content selected listener to get notified when a giphy is selected or removed.
	 * 
	 * @param listener
	 *            lister to remove.
	 */
	public void unregisterContentSelectedListener(onContentSelectedListener listener) {
		mContentSelectedListeners.remove(listener);
	}

	/**
	 * Same pattern as onTextContextMenuItem: on a Throwable the key event counts as consumed.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(@NonNull KeyEvent event) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.dispatchKeyEventPreIme(event);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception in dispatchKeyEventPreIme. Event is: " + event, ex);
		}
		return true;
	}

	/**
	 * A failure in the common part's touch handling is logged, and the event counts as consumed.
	 */
	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.onTouchEvent(event);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in onTouchEvent. Event is: " + event, ex);
		}
		return true;
	}

	/**
	 * In landscape this only sets the static ignoredDueToLandscape flag and returns. The next call
	 * in portrait shows its popup after a delay. Otherwise it marks the span's word markers as
	 * selected, shows the popup, and reports manual taps.
	 */
	public void displaySuggestions(final TeltevikSuggestionSpan suggestionSpan, final JsonParser parser, final IconSelectionOrigin selectionOrigin) {
		// The orientation comes from the application context's resources, not from this view.
		if (TeltevikStatics.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ignoredDueToLandscape = true;
			return;
		}
		long startTime = System.currentTimeMillis();

		Phrase phrase = suggestionSpan.phrase;

		Spannable text = getText();
		// getSpanStart and getSpanEnd return -1 for a span that is not attached. The bounds go
		// into an array so Utils.setMaxMinStartEnd can change them in place, and start and end are
		// read from it afterwards.
		int[] startEnd = new int[] { text.getSpanStart(suggestionSpan), text.getSpanEnd(suggestionSpan) };

		Utils.setMaxMinStartEnd(startEnd);

		final int start = startEnd[0];
		final int end = startEnd[1];
		ITeltevikImageSpan[] imageSpans = getText().getSpans(start, end, ITeltevikImageSpan.class);

		// Only the first image span inside the range counts as the icon being replaced. Null means
		// the phrase is still plain text.
		final ITeltevikImageSpan previousImageSpan = imageSpans.length > 0 ? imageSpans[0] : null;

		// Any popup still open is closed before a new one replaces the popup field.
		ContextualPopup.dismissAllOpenPopups();

		final ContextualPopupCreationContext context = new ContextualPopupCreationContext(phrase, suggestionSpan, parser, previousImageSpan, selectionOrigin,
				System.currentTimeMillis(), mMessageId, this);
		popup = new ContextualPopup(getContext(), context);
		// Returning false leaves every touch to the popup's own handling; this listener only
		// records outside touches on the span.
		popup.addTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					// Record when the popup was dismissed by a touch outside of it.
					suggestionSpan.setDismissEventTime(event.getEventTime());
				}
				return false;
			}
		});

		ITeltevikWordMarkerSpan[] wordMarkerSpans = getText().getSpans(start, end, ITeltevikWordMarkerSpan.class);

		ITeltevikWordMarkerSpan targetMarkerSpan = null;
		// Each word marker inside the range is drawn as selected, and the last one in iteration
		// order becomes targetMarkerSpan.
		for (ITeltevikWordMarkerSpan wordMarkerSpan : wordMarkerSpans) {
			final ITeltevikWordMarkerSpan finalWordMarkerSpan = wordMarkerSpan;
			targetMarkerSpan = wordMarkerSpan;
			wordMarkerSpan.setSelected(this, true);
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					finalWordMarkerSpan.setSelected(TeltevikEditText.this, false);
					mActiveMarkerSpan = null;

					AnalyticsReporter.ReportTiming(Verbosity.Info, context.startTimeUserInPopup, "User Action", "Time user spent in popup-" + selectionOrigin,
							"0", "TeltevikEditText", "");
				}
			});
		}

		// The previously active marker, if any, is deselected before the new one takes its place.
		// With no marker in range, mActiveMarkerSpan becomes null.
		if (mActiveMarkerSpan != null) {
			mActiveMarkerSpan.setSelected(this, false);
		}
		mActiveMarkerSpan = targetMarkerSpan;

		// A popup suppressed earlier in landscape is shown after 250 ms instead of at once. The
		// flag is static, so it is shared by every instance of this view.
		if (ignoredDueToLandscape) {
			ignoredDueToLandscape = false;
			final ContextualPopup finalPopup = popup;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					finalPopup.show(TeltevikEditText.this);
				}
			}, 250);
		} else {
			popup.show(this);
		}

		// Only manual contextual taps are reported as tapped events; other origins report just the
		// timing below.
		if (selectionOrigin == IconSelectionOrigin.ContextualManual) {
			GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Display Suggestions-" + selectionOrigin, phrase.getPhraseSubPhraseString(), "", 0);
			AnalyticsReporter.reportContextualEvent(new ContextualEventData(PhrasesEventAction.tapped, mMessageId, phrase, new IconData[] {}, false,
					previousImageSpan == null ? null : previousImageSpan.getIcon(), false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, -1));
		}

		AnalyticsReporter.ReportTiming(Verbosity.Verbose, startTime, "Performance", "Display Suggestions Popup", "", "TeltevikEditText", "");
	}

	/**
	 * Applies the phrase's first icon without showing a popup. With a null or empty icon array it
	 * only logs the phrase and the parser's keywords version.
	 */
	void replaceSuggestionWithIcon(TeltevikSuggestionSpan suggestionSpan, JsonParser parser, IconSelectionOrigin selectionOrigin) {

		Phrase phrase = suggestionSpan.phrase;
		IconData[] icons = phrase.emoticonsPhraseAssetBuilder.icons;

		if ((icons == null) || (icons.length == 0)) {
			Log.w(true, TAG, "No icons for phrase: " + phrase + " . Keywords version is: " + parser.getKeywordsVersion());
		} else {
			IconData icon = icons[0];
			onSuggestionSelected(icon, null, suggestionSpan, selectionOrigin);
		}
	}

	/**
	 * Covers the suggestion span's text with the icon, first restoring any previous icon to text,
	 * then moves the selection to match the length change. When removeSuggestionSpan is true, the
	 * span is removed and the icon is inserted by start index. When it is false, the overload that
	 * receives the span itself is used.
	 */
	private void replaceWithIcon(final IconData icon, ITeltevikImageSpan previousImageSpan, TeltevikSuggestionSpan suggestionSpan,
			ImageSpanMetadata imageSpanMetadata, boolean removeSuggestionSpan) {
		if (suggestionSpan == null) {
			Log.e(true, TAG, "SuggestionSpan is null");
			return;
		}

		// The Teltevik watcher is detached while spans and text are rewritten, so these edits are
		// not re-processed as user typing. It is re-attached before every return after this point.
		mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();
		if (previousImageSpan != null) {
			// The old icon is restored with its suggestion span kept (true), so the span is set
			// again over the restored text and its bounds below are valid.
			replaceImageWithItsText(previousImageSpan, suggestionSpan, true);
		}

		int startOfReplacementText = getText().getSpanStart(suggestionSpan);
		int endOfReplacementText = getText().getSpanEnd(suggestionSpan);

		// A negative start means the suggestion span is no longer in the text, so there is nothing
		// to cover.
		if (startOfReplacementText < 0) {
			Log.w(true, TAG, "Suggestion span is not in text. Text is: " + getText().toString());
			mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
			return;
		}

		// The selection is captured before the edit so it can be shifted afterwards.
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();

		if (removeSuggestionSpan) {
			getText().removeSpan(suggestionSpan);
			TeltevikIconConverter.insertTeltevikIconToText(getContext(), getText(), icon, startOfReplacementText, suggestionSpan.phrase, this, null,
					imageSpanMetadata, false, false, false);
		} else {
			TeltevikIconConverter.insertTeltevikIconToText(getContext(), getText(), suggestionSpan, icon, imageSpanMetadata, false);
		}

		// Characters removed by the replacement: the span length minus the length of the icon's
		// unicode text. For example, a 5-character span covered by a 2-character string gives 3,
		// so positions after the span move left by 3.
		int lengthDiff = endOfReplacementText - startOfReplacementText - icon.getUnicodeToReplaceText().length();
		// The edited Editable is set back so the view re-lays out the new spans. This happens with
		// the Teltevik watcher still detached.
		setText(getText());

		// A selection that overlaps the replaced range cannot be mapped into the icon, so the
		// caret goes to the end of the range, reduced by lengthDiff.
		if ((selectionStart < endOfReplacementText) && (selectionEnd > startOfReplacementText)) {
			setSelection(endOfReplacementText - lengthDiff);
		} else {
			if (selectionEnd >= endOfReplacementText) {
				selectionEnd -= lengthDiff;
			}

			if (selectionStart >= endOfReplacementText) {
				selectionStart -= lengthDiff;
			}
			setSelection(selectionStart, selectionEnd);
		}

		// If the caret sits right after the icon at the very end of the text, a space is appended
		// and the caret is moved past it. This covers, for example, a phrase typed as the last
		// word.
		if ((getText().length() == selectionStart) && (selectionStart == endOfReplacementText - lengthDiff)) {
			getText().append(" ");
			setSelection(selectionStart + 1);
		}
		mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}

	/**
	 * When the private config forces it, IME_FLAG_NO_EXTRACT_UI is added so the keyboard does not
	 * open its full-screen extract editor. The view's own imeOptions are updated to match before
	 * the superclass builds the connection.
	 */
	@Override
	public InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
		if (TeltevikPrivateConfig.getInstance().isImeFlagNoExtractUiForced) {
			outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			setImeOptions(outAttrs.imeOptions);
		}
		return super.onCreateInputConnection(outAttrs);
	}

	/**
	 * Keeps the suggestion span over the icon (removeSuggestionSpan false), so onSingleTap can
	 * still find a span at that position later.
	 */
	private void onSuggestionSelected(IconData selectedIcon, ITeltevikImageSpan previousImageSpan, TeltevikSuggestionSpan suggestionSpan,
			IconSelectionOrigin selectionOrigin) {
		replaceWithIcon(selectedIcon, previousImageSpan, suggestionSpan, new ImageSpanMetadata(selectedIcon, selectionOrigin), false);
	}

	/**
	 * Removes both the image span and the suggestion span, then writes text back over the image's
	 * range. If the span's originalText equals the phrase's part to replace, ignoring case, the
	 * user's own casing is restored; otherwise the phrase's text is used.
	 */
	private void replaceImageWithItsText(ITeltevikImageSpan imageSpan, TeltevikSuggestionSpan suggestionSpan, boolean keepSuggestionSpan) {
		Editable text = getText();
		int start = text.getSpanStart(imageSpan);
		int end = text.getSpanEnd(imageSpan);

		text.removeSpan(imageSpan);
		text.removeSpan(suggestionSpan);
		if (imageSpan instanceof ITeltevikDynamicImageSpan) {
			mTeltevikEditTextAndTextViewerCommonPart.onRemoveDynamicImageSpan((ITeltevikDynamicImageSpan) imageSpan);
		}
		Phrase phrase = imageSpan.getPhrase();
		if (suggestionSpan.originalText.equalsIgnoreCase(phrase.getPartToReplace())) {
			text.replace(start, end, suggestionSpan.originalText);
		} else {
			text.replace(start, end, phrase.getPartToReplace());
		}

		if (keepSuggestionSpan) {
			// The end comes from the phrase's length of part to replace. For example, start 7 and
			// length 5 gives [7,12). SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge
			// outside the span.
			text.setSpan(suggestionSpan, start, start + imageSpan.getPhrase().getLengthOfPartToReplace(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Maps the touch to a text offset, where -1 means no character is under it. Only the first
	 * suggestion span found at that offset gets the click. The event time is passed only for
	 * ACTION_DOWN and is -1 otherwise.
	 */
	@Override
	public void onSingleTap(MotionEvent event) {
		try {
			int pos = mTeltevikEditTextAndTextViewerCommonPart.getPositionOfTouchEventInText(event);

			Log.d(TAG, "pos of touch event in text: " + pos);
			if (pos != -1) {
				TeltevikSuggestionSpan[] suggestionSpan = getText().getSpans(pos, pos, TeltevikSuggestionSpan.class);
				if (suggestionSpan.length != 0) {

					long eventTime = -1;

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						eventTime = event.getEventTime();
					}

					suggestionSpan[0].onClick(eventTime, getText());
				}
			}
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in onSingleTap. Event is: " + event, ex);
		}
	}

	/**
	 * Public access to the inherited EditText behavior that the override above bypasses; the same
	 * holds for the other two methods that follow.
	 */
	public boolean callSuperOnTextContextMenuItem(int id) {
		return super.onTextContextMenuItem(id);
	}

	public boolean callSuperOnTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public boolean callSuperDispatchKeyEventPreIme(KeyEvent event) {
		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * Makes sure the library is initialized before every text read outside edit mode, since the
	 * span logic in this class reads the text through here.
	 */
	@Override
	public Editable getText() {
		if (!isInEditMode()) {
			TeltevikStatics.makeSureTeltevikIsInitialized(false);
		}
		return super.getText();
	}

	/**
	 * If callSuperForSetText is true, the Teltevik decode and send detection in
	 * setText(CharSequence, BufferType) are bypassed.
	 */
	public void setText(CharSequence cs, boolean callSuperForSetText) {
		if (callSuperForSetText) {
			super.setText(cs, BufferType.EDITABLE);
		} else {
			setText(cs, BufferType.EDITABLE);
		}
	}

	/**
	 * Returns the text in the {@link android.widget.EditText} with replacement images converted back to their sphrases.
	 * <p>This is the preferred text to send to other users.</p>
	 * 
	 * 
	 * @return the text after converting back all replacement images to their teltevik text values (sphrases).
	 */
	public String getOriginalText() {
		// EditText.getText casts the stored text to Editable, which throws ClassCastException when
		// a non-editable text was set. An empty Editable is then converted instead.
		Editable editable = null;

		try {
			editable = getText();
		} catch (ClassCastException ex) {
			editable = Editable.Factory.getInstance().newEditable("");
			Log.v(TAG, "set text cast exception caught");
		}

		return Teltevik.getOriginalString(getContext(), editable);
	}

	/**
	 * Called by the app when it sends, or from setText when non-empty text is cleared. Empty text
	 * is ignored. Otherwise it records the user activity time, notifies gif listeners when
	 * indication is on, reports the message, then reports each recognized phrase with a 1-based
	 * serial number.
	 */
	public void onSendingMessage() {
		Log.d(TAG, "On message sent called");
		Editable oldText = null;
		try {
			oldText = getText();
		} catch (ClassCastException ex) {
			oldText = Editable.Factory.getInstance().newEditable("");
			Log.v(TAG, "cast exception caught in on send message");
		}

		if (TextUtils.isEmpty(oldText)) {
			Log.w(true, TAG, "onSendingMessage called when old text is null or empty");
			return;
		}

		TeltevikServiceUtils.setLastUserActivityTime(getContext(), System.currentTimeMillis());

		if (showIndicationForGifSelectionInEditText) {
			sendIndicationOfSelectedAnimatedGifs();

		}
		// Custom dimension 4 carries the keywords version of the current data parser.
		GoogleAnalyticsReporter.reportCustomDimention(4, TeltevikPhraseReplacementData
				.getDataParser().getKeywordsVersion());

		String text = getOriginalText();
		GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Statistics", "Message Sent", text, text.length());

		AnalyticsReporter.reportMessageSentEvent(mMessageId, text);

		// Passing true includes phrases already covered by icons, so both plain and iconized
		// phrases are reported.
		ArrayList<RecognizedPhrase> recognizedPhrases = getRecognizedPhrases(true);
		if ((recognizedPhrases != null) && (recognizedPhrases.size() > 0)) {
			int serialNumber = 0;
			for (RecognizedPhrase rp : recognizedPhrases) {
				serialNumber++;
				Phrase phrase = rp.phrase;
				String imageName = "Not Replaced";
				// Covered phrases are labeled with their icon file name, prefixed by its source
				// when the metadata identifies one. Uncovered phrases keep the label "Not
				// Replaced".
				if (rp.isCoveredByImage()) {
					imageName = rp.icon.getFileName();
					if (rp.imageSpanMetadata.isFromTeltevikKeyboard()) {
						imageName = "From button: " + imageName;
					} else if (rp.imageSpanMetadata.isFromUnknownKeyboard()) {
						imageName = "From app: " + imageName;
					}
				}

				if (phrase == null) {
					Log.e(true, TAG, "phrase is null");
				} else {
					GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Sent Phrase Statistics", phrase.getPhraseSubPhraseString(), imageName, 0);
					if (!rp.isCoveredByImage() || rp.imageSpanMetadata.isFromContextualReplacement()) { // report only phrases which should get replaced with icons
						AnalyticsReporter.reportContextualEvent(new ContextualEventData(PhrasesEventAction.suggested, mMessageId, phrase, null, false, null,
								false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, serialNumber, null, null, rp.imageSpanMetadata, rp.getStartIndex()));
					}
					// Icons picked through this library are reported as sent. Icons from another
					// keyboard, a paste or an unknown source are reported as sentExternalContent.
					if (rp.isCoveredByImage()) {
						if (rp.imageSpanMetadata.wasSelectedThroughTeltevik()) {
							AnalyticsReporter.reportContextualEvent(new ContextualEventData(PhrasesEventAction.sent, mMessageId, phrase,
									new IconData[] { rp.icon }, TeltevikStoreManager.isIconUnlocked(rp.icon), null, false, null, 0, null, 0, 0, 0, 0, 0,
									0, 0, 0, serialNumber, null, null, rp.imageSpanMetadata, -1));
						} else {
							Log.d(TAG, "Reporting icon from non Teltevik keyboard/paste/unknown source");
							AnalyticsReporter.reportContextualEvent(new ContextualEventData(PhrasesEventAction.sentExternalContent, mMessageId, phrase,
									new IconData[] { rp.icon }, TeltevikStoreManager.isIconUnlocked(rp.icon), null, false, null, 0, null, 0, 0, 0, 0, 0, 0,
									0, 0, serialNumber, null, null, rp.imageSpanMetadata, -1));
						}
					}
				}
			}
		}
	}

	/**
	 * Walks every image span in the text and hands each Giphy icon's stored GiphySelectedData to
	 * all listeners. Icons without a selection tag are skipped, and mismatched tags or providers
	 * are only logged. A gif removed from the text before sending is therefore not reported.
	 */
	private void sendIndicationOfSelectedAnimatedGifs() {
		Spannable text = getText();

		if (text == null) {
			return;
		}

		ITeltevikImageSpan[] allImageSpans = text.getSpans(0, text.length(), ITeltevikImageSpan.class);
		if ((allImageSpans == null) || (allImageSpans.length == 0)) {
			return;
		}
		for (ITeltevikImageSpan span : allImageSpans) {
			IconData icon = span.getIcon();
			Object selectionTag = icon.iconSelectionTag;
			if (selectionTag != null) {
				if (icon.assetProvider == AssetProvider.Giphy) {
					if (selectionTag instanceof onContentSelectedListener.GiphySelectedData) {
						for (onContentSelectedListener listener : mContentSelectedListeners) {
							listener.onGiphySelected((onContentSelectedListener.GiphySelectedData) selectionTag);
						}
					} else {
						Log.e(true, TAG, "Encountered non GiphySelectedData selection Tag when provider is Giphy: " + selectionTag.getClass().getName());
					}
				} else {
					Log.w(true, TAG, "Encountered non Giphy asset provider: " + icon.assetProvider);
				}
			}
		}
	}

	/**
	 * In edit mode this passes straight to EditText. Otherwise a null text becomes empty, and
	 * clearing non-empty text counts as a send unless the app reports sends itself. A different
	 * text object gets a new message id and is copied into a fresh Editable and decoded into spans
	 * before the superclass stores it. Throwables are logged rather than rethrown.
	 */
	public void setText(CharSequence text, BufferType type) {
		Log.d(TAG, "setText Start");
		if (isInEditMode()) {
			super.setText(text, type);
			return;
		}

		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		try {
			if (text == null) {
				text = "";
			}

			Editable oldText = null;

			try {
				oldText = getText();
			} catch (ClassCastException ex) {
				oldText = Editable.Factory.getInstance().newEditable("");
				Log.v(TAG, "set text cast exception caught");
			}

			// For example, replacing "hi" with "" while appIsCallingOnSendingMessage is false runs
			// onSendingMessage on the old text before it is cleared.
			if (text.length() == 0 && oldText != text && oldText.length() > 0 && !TeltevikPrivateConfig.getInstance().appIsCallingOnSendingMessage) {
				onSendingMessage();
			}

			// This is a reference comparison. replaceWithIcon passes the current Editable back in,
			// so that call keeps the message id and triggers neither a send nor decoding.
			if (oldText != text) {
				Log.i(TAG, "Setting a new text");
				mMessageId = UUID.randomUUID();
			} else {
				Log.i(TAG, "Setting the same text");
			}

			try {
				// Only a new text object is copied and decoded. The caller's CharSequence is left
				// unchanged, and the Editable already on screen is not decoded a second time.
				if (mTeltevikEditTextAndTextViewerCommonPart != null && text != oldText) {
					text = Editable.Factory.getInstance().newEditable(text);
					JsonParser parser = TeltevikPhraseReplacementData.getDataParser();

					if (text.length() > 0) {
						Log.d(TAG, "Start decode");
						TeltevikIconConverter.decodeMessage(getContext(), (Editable) text, this, null, mTeltevikEditTextAndTextViewerCommonPart, parser, null,
								false, false, false, false);
						Log.d(TAG, "End decode");
					}
				}

				Log.d(TAG, "superSetText Start");
				super.setText(text, type);
				Log.d(TAG, "superSetText End");

				// The common part is told about the old and new text only after the superclass has
				// installed the new text.
				if (mTeltevikEditTextAndTextViewerCommonPart != null) {
					mTeltevikEditTextAndTextViewerCommonPart.onSetText(text, oldText);
				}
			} catch (IndexOutOfBoundsException ex) {
				Log.e(true, TAG, "Caught IndexOutOfBoundsException in setText. Text is: " + text + " . Type is: " + type.toString(), ex);
			}

			Log.d(TAG, "setText End");
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in setText. Text is: " + text, ex);
		}
	}

	/**
	 * One phrase found in the text, with its span bounds. icon and imageSpanMetadata are filled
	 * only when an image span has exactly the same bounds, and isCoveredByImage tests icon for
	 * null. Entries built from image spans without a matching suggestion span never get their
	 * indices set, so they stay 0.
	 */
	public class RecognizedPhrase {
		public Phrase phrase;
		IconData icon;
		ImageSpanMetadata imageSpanMetadata;
		private int startIndex;
		private int endIndex;

		RecognizedPhrase(Phrase p) {
			phrase = p;
			icon = null;
			imageSpanMetadata = null;
		}

		boolean isCoveredByImage() {
			return icon != null;
		}

		public void setStartIndex(int startIndex) {
			this.startIndex = startIndex;
		}

		public void setEndIndex(int endIndex) {
			this.endIndex = endIndex;
		}

		public int getEndIndex() {
			return endIndex;
		}

		public int getStartIndex() {
			return startIndex;
		}
	}

	/**
	 * Works in two passes. The first covers every suggestion span, paired with an image span of
	 * identical bounds if there is one. The second covers every image span that has no suggestion
	 * span of identical bounds. With includeCoveredByImage false, only uncovered suggestion
	 * phrases are returned, because the second pass adds entries only when it is true.
	 */
	public ArrayList<RecognizedPhrase> getRecognizedPhrases(boolean includeCoveredByImage) {
		Spannable text = getText();
		ArrayList<RecognizedPhrase> result = new ArrayList<RecognizedPhrase>();
		if ((text == null) || (text.length() <= 0)) {
			return result;
		}

		TeltevikSuggestionSpan[] suggestionSpans = text.getSpans(0, text.length(), TeltevikSuggestionSpan.class);
		if ((suggestionSpans != null) && (suggestionSpans.length > 0)) {
			for (TeltevikSuggestionSpan ss : suggestionSpans) {
				int start = text.getSpanStart(ss);
				int end = text.getSpanEnd(ss);

				RecognizedPhrase recognizedPhrase = new RecognizedPhrase(ss.phrase);
				recognizedPhrase.setStartIndex(start);
				recognizedPhrase.setEndIndex(end);
				ITeltevikImageSpan[] imageSpans = text.getSpans(start, end, ITeltevikImageSpan.class);
				if ((imageSpans != null) && (imageSpans.length > 0)) {
					for (ITeltevikImageSpan is : imageSpans) {
						int isStart = text.getSpanStart(is);
						int isEnd = text.getSpanEnd(is);

						// Only identical bounds count as covering; an image span over part of the
						// range is ignored.
						if ((isStart == start) && (isEnd == end)) {
							recognizedPhrase.icon = is.getIcon();
							recognizedPhrase.imageSpanMetadata = is.getImageSpanMetadata();
						}
					}
				}
				if ((!recognizedPhrase.isCoveredByImage()) || (includeCoveredByImage)) {
					result.add(recognizedPhrase);
				}
			}
		}

		// Also collect icons that are not covered by a matching suggestion span (e.g. pasted ones).
		ITeltevikImageSpan[] imageSpans = text.getSpans(0, text.length(), ITeltevikImageSpan.class);
		if ((imageSpans != null) && (imageSpans.length > 0)) {
			for (ITeltevikImageSpan is : imageSpans) {
				int start = text.getSpanStart(is);
				int end = text.getSpanEnd(is);

				RecognizedPhrase recognizedPhrase = new RecognizedPhrase(is.getPhrase());
				suggestionSpans = text.getSpans(start, end, TeltevikSuggestionSpan.class);
				boolean foundSuggestionSpan = false;
				if ((suggestionSpans != null) && (suggestionSpans.length > 0)) {
					for (TeltevikSuggestionSpan ss : suggestionSpans) {
						int ssStart = text.getSpanStart(ss);
						int ssEnd = text.getSpanEnd(ss);

						if ((ssStart == start) && (ssEnd == end)) {
							foundSuggestionSpan = true;
							break;
						}
					}
				}

				if (!foundSuggestionSpan) {
					recognizedPhrase.icon = is.getIcon();
					recognizedPhrase.imageSpanMetadata = is.getImageSpanMetadata();
					if (includeCoveredByImage) {
						result.add(recognizedPhrase);
					}
					Log.d(TAG, "Found icon from app");
					// Icons without a suggestion span are expected to come from an unknown
					// keyboard or to be sent separately from the text. Any other origin is logged.
					if (!recognizedPhrase.imageSpanMetadata.isFromUnknownKeyboard() && !recognizedPhrase.imageSpanMetadata.isIconSentSeperatelyFromText()) {
						Log.w(false, TAG, "Found icon whitout suggestion span which is not from the app");
					}
				}
			}
		}

		return result;
	}

	/**
	 * EditText override of sub class
	 */
	@Override
	public void setSelection(int start, int stop) {
		// Routed through the common part. The inherited behavior is available through
		// callSuperSetSelection, and failures are logged without changing the selection.
		try {

			mTeltevikEditTextAndTextViewerCommonPart.setSelection(start, stop);

		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in setSelection. Start is: " + start + ". stop is: " + stop, ex);
		}
	}

	/**
	 * EditText override of sub class
	 */
	@Override
	public void setSelection(int index) {
		// When the common part is null, as in edit mode, this call does nothing.
		try {
			if (mTeltevikEditTextAndTextViewerCommonPart != null) {
				mTeltevikEditTextAndTextViewerCommonPart.setSelection(index);
			}

		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in setSelection. index is: " + index, ex);
		}
	}

	/**
	 * EditText override of sub class
	 */
	@Override
	public void extendSelection(int index) {
		try {
			mTeltevikEditTextAndTextViewerCommonPart.extendSelection(index);

		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in extendSelection. index is: " + index, ex);
		}
	}

	/**
	 * EditText override of sub class
	 */
	@Override
	public void selectAll() {
		try {
			mTeltevikEditTextAndTextViewerCommonPart.selectAll();

		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in selectAll", ex);
		}
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		// Listeners go through the common part whenever it exists. When it is null, in edit mode
		// or during the superclass constructor, they go straight to EditText.
		if (!isInEditMode() && (mTeltevikEditTextAndTextViewerCommonPart != null)) {
			mTeltevikEditTextAndTextViewerCommonPart.removeTextChangedListener(watcher);
		} else {
			Log.w(false, TAG, "not removing text change listeners through teltevik since mTeltevikEditTextAndTextViewerCommonPart is null");
			super.removeTextChangedListener(watcher);
		}
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		if (!isInEditMode() && (mTeltevikEditTextAndTextViewerCommonPart != null)) {
			mTeltevikEditTextAndTextViewerCommonPart.addTextChangedListener(watcher);
		} else {
			Log.w(false, TAG, "not adding text change listeners through teltevik since mTeltevikEditTextAndTextViewerCommonPart is null");
			super.addTextChangedListener(watcher);
		}
	}

	/**
	 * These are the inherited EditText versions of the selection and listener methods that the
	 * overrides above bypass.
	 */
	@Override
	public void callSuperSetSelection(int start, int stop) {
		super.setSelection(start, stop);
	}

	@Override
	public void callSuperSetSelection(int index) {
		super.setSelection(index);
	}

	@Override
	public void callSuperExtendSelection(int index) {
		super.extendSelection(index);
	}

	@Override
	public void callSuperSelectAll() {
		super.selectAll();
	}

	@Override
	public void callSuperRemoveTextChangedListener(TextWatcher watcher) {
		super.removeTextChangedListener(watcher);
	}

	@Override
	public void callSuperAddTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onAttachedToWindow() {
		// Unregistering first keeps a single registration when the view is attached again. The
		// callback is then added back, since onDetachedFromWindow removed it.
		super.onAttachedToWindow();
		if (mGoingToBackgroundCallbacks != null) {
			getContext().unregisterComponentCallbacks(mGoingToBackgroundCallbacks);
			getContext().registerComponentCallbacks(mGoingToBackgroundCallbacks);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDetachedFromWindow() {
		// The common part is notified before the superclass detaches. The component callback is
		// removed here and added back on the next attach.
		mTeltevikEditTextAndTextViewerCommonPart.onDetachFromWindow();
		if (mGoingToBackgroundCallbacks != null) {
			getContext().unregisterComponentCallbacks(mGoingToBackgroundCallbacks);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after the superclass has laid out the text, so the common part sees the current
		// layout.
		mTeltevikEditTextAndTextViewerCommonPart.onLayoutCalled();
	}

	Point getPointOfPositionInText(int position, boolean after) {
		return mTeltevikEditTextAndTextViewerCommonPart.getPointOfPositionInText(position, after);
	}

	public void insetTextCoveredWithIconAfterPhrase(IconData selectedIcon, TeltevikSuggestionSpan suggestionSpan, Phrase phrase,
			ImageSpanMetadata imageSpanMetadata) {
		Editable existingText = getText();
		if (existingText == null) {
			return;
		}

		int oldSelectionStart = getSelectionStart();
		int oldSelectionEnd = getSelectionEnd();

		int spanEnd = existingText.getSpanEnd(suggestionSpan);

		if (spanEnd < 0) {
			Log.e(true, TAG, "SuggestionSpan not in Text, so not adding icon. Is Null: " + (suggestionSpan == null) + ". Text: "
					+ existingText.toString());
			return;
		}

		// The suggestion span may cover only part of the phrase, so this margin moves from the
		// span's end to the end of the whole phrase.
		int marginBetweenPartToReplacAndPhraseEnd = phrase.getMarginBetweenEndOfPartToReplaceToPhraseEnd();
		int phraseEnd = spanEnd + marginBetweenPartToReplacAndPhraseEnd;

		mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();

		String spacesToAdd = "  ";
		try {
			// One space is added if the phrase is already followed by a space, and two otherwise,
			// so the name inserted at phraseEnd + 1 ends up with a single space on each side. If
			// this check throws, two spaces are used.
			if (phraseEnd != existingText.length() && existingText.subSequence(phraseEnd, phraseEnd + 1).toString().equals(" ")) {
				spacesToAdd = " ";
			}
		} catch (Throwable ex) { // protection
			Log.e(true, TAG, "Could not add spaces to make room for icon.", ex);
		}

		existingText.insert(phraseEnd, spacesToAdd);

		String phraseName = phrase.getName();

		getText().insert(phraseEnd + 1, phraseName);

		int selectionOffset = phraseName.length() + spacesToAdd.length();
		if (oldSelectionStart >= phraseEnd) {
			setSelection(oldSelectionStart + selectionOffset, oldSelectionEnd + selectionOffset);
		} else if (oldSelectionEnd >= phraseEnd) {
			setSelection(oldSelectionStart, oldSelectionEnd + selectionOffset);
		}

		// The part to replace sits at its offset inside the inserted name, which starts one
		// character past phraseEnd.
		int indexOfPartToReplace = phraseEnd + 1 + phrase.getIndexOfPartToReplaceInPhrase();

		TeltevikSuggestionSpan ass = new TeltevikSuggestionSpan(phrase, this, phrase.getPartToReplace());
		// The new span refers back, through spawninSpan, to the suggestion span the user tapped.
		ass.spawninSpan = suggestionSpan;
		getText().setSpan(ass, indexOfPartToReplace, indexOfPartToReplace + phrase.getPartToReplace().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// removeSuggestionSpan is true, so the new span is removed once the icon covers the copied
		// name.
		replaceWithIcon(selectedIcon, null, ass, imageSpanMetadata, true);

		Log.d(TAG, "in insetTextCoveredWithIcon - adding back text changed listener..");
		// This re-adds the Teltevik watcher that was removed above. Note that replaceWithIcon also
		// removes and re-adds it in between.
		mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}

	/**
	 * Replaces the given range with the phrase name, puts the caret after it, marks the part to
	 * replace with a new suggestion span, and covers it with the icon. When
	 * hasThereBeenASpannableAddedOnTopOfTheInsertedIcon is true, the suggestion span is kept; when
	 * false, it is removed.
	 */
	public void insetTextCoveredWithIcon(IconData selectedIcon, int selectionStart, int selectionEnd, Phrase phrase, ImageSpanMetadata imageSpanMetadata,
			boolean hasThereBeenASpannableAddedOnTopOfTheInsertedIcon) {
		Log.d(TAG, "in insetTextCoveredWithIcon");

		mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();

		String phraseName = phrase.getName();

		// For example, replacing the empty range [3,3) with the name "pizza" inserts it at 3, and
		// the caret moves to 8.
		getText().replace(selectionStart, selectionEnd, phraseName, 0, phraseName.length());

		setSelection(selectionStart + phraseName.length());

		int indexOfPartToReplace = selectionStart + phrase.getIndexOfPartToReplaceInPhrase();

		TeltevikSuggestionSpan ass = new TeltevikSuggestionSpan(phrase, this, phrase.getPartToReplace());
		getText().setSpan(ass, indexOfPartToReplace, indexOfPartToReplace + phrase.getPartToReplace().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		replaceWithIcon(selectedIcon, null, ass, imageSpanMetadata, !hasThereBeenASpannableAddedOnTopOfTheInsertedIcon);

		Log.d(TAG, "in insetTextCoveredWithIcon - adding back text changed listener..");
		mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}

	@Override
	public ITeltevikTextWatcher addTheTeltevikTextWatcher() {
		return mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}

	@Override
	public ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
		return mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();
	}

	/**
	 * @return A random id that is generated once in the life cycle of a message which starts from the first character written in the text field and ends after
	 *         the message is sent. This uuid is the same one used for contextual reporting analytics.
	 */
	public UUID getMessageId() {
		return mMessageId;
	}

	/**
	 * Returns the common part itself as the text container, so this is null in edit mode.
	 */
	public ITeltevikTextContainer getTextContainer() {
		return mTeltevikEditTextAndTextViewerCommonPart;
	}

}
