/*
 * TextView whose text, outside edit mode, is always held as an Editable, and whose touch, pre-IME
 * key, context menu and text watcher handling goes to a TeltevikEditTextAndTextViewCommonPart. The
 * callSuper methods give that object a way back to the base TextView behavior without re-entering
 * the overrides. A single tap finds the TeltevikIconInfoSpan under the touch, whose onClick calls
 * displayIconInfo to show a quick action popup near that text. In edit mode the common part is not
 * created and initialization checks are skipped.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.Phrase;
import com.teltevik.quick.action.ActionItem;
import com.teltevik.quick.action.QuickAction;

public class TeltevikTextView extends TextView implements
		ITeltevikGestureResponder, ITeltevikTextEditor, IIconInfoDisplayer {

	/**
	 * Null in edit mode, since the constructors skip creating it there.
	 */
	private TeltevikEditTextAndTextViewCommonPart mTeltevikEditTextAndTextViewerCommonPart;

	private static final String TAG = "Text View";

	public TeltevikTextView(Context context) {
		this(context, null);
	}

	public TeltevikTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(
					this);
		}
	}

	public TeltevikTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(
					this);
		}
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		try {

			return mTeltevikEditTextAndTextViewerCommonPart
					.onTextContextMenuItem(id);
		} catch (Exception ex) {
			Log.e(true, TAG,
					"Caught excedption in onTextContextMenuItem. Id is: " + id,
					ex);
		}

		// After a failure the item is reported as handled.
		return true;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {

		try {
			return mTeltevikEditTextAndTextViewerCommonPart
					.dispatchKeyEventPreIme(event);
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught excedption in dispatchKeyEventPreIme. Event is: "
					+ event, ex);
		}

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		try {
			return mTeltevikEditTextAndTextViewerCommonPart.onTouchEvent(event);
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught excedption in onTouchEvent. Event is: " + event, ex);
		}

		// true marks the event consumed even when handling failed.
		return true;

	}

	@Override
	public void displayIconInfo(TeltevikIconInfoSpan infoSpan) {

		long startTime = System.currentTimeMillis();

		Phrase phrase = infoSpan.getPhrase();

		// Reads the span's current bounds from the text, since spans move as text is edited, and
		// passes them through Utils.setMaxMinStartEnd before use.
		Spannable text = getText();
		int[] startEnd = new int[2];
		startEnd[0] = text.getSpanStart(infoSpan);
		startEnd[1] = text.getSpanEnd(infoSpan);
		Utils.setMaxMinStartEnd(startEnd);
		int start = startEnd[0];
		int end = startEnd[1];

		Point[] centerPoints = mTeltevikEditTextAndTextViewerCommonPart
				.calculateCenterPointsForAboveAndBelowLine(start, end);
		// No popup is shown when the common part cannot place the text on screen.
		if (centerPoints == null) {
			Log.w(true, TAG,
					"Not displaying icon info since cannot calculate center point of text in the control");
			return;
		}

		QuickAction quickAction = mTeltevikEditTextAndTextViewerCommonPart
				.createAndSetNewQuickAction(this, null, false);
		// The popup holds a single item showing the phrase's part to replace.
		ActionItem item = new ActionItem(0, phrase.getPartToReplace(), null,
				null, null);
		quickAction.addActionItem(item);
		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction quickAction, int pos,
							int actionId) {

						if (!quickAction.isShowing()) {

						}

					}
				});

		// Both analytics events are sent before the popup is shown and the timing report after it,
		// so the measured time includes showing it.
		GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
				"Display Icon Info", phrase.getPhraseSubphraseString(),
				infoSpan.getIconData().getFileName(), 0L);

		AnalyticsReporter.reportPhrasesEvent(
				AnalyticsReporter.PhrasesEventAction.displayInfo, null,
				phrase, new String[] { infoSpan.getIconData().getFileName() },
				TeltevikStoreManager.isIconUnlocked(infoSpan.getIconData()
						.getId()), null, false, false, null, 0, null, 0, 0, 0,
				0, 0, 0, 0, 0);

		quickAction.show(centerPoints[0], centerPoints[1]);

		AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose, startTime,
				"Performance", "Display Icon Info", "",
				TAG, "");
	}

	@Override
	public void onSingleTap(MotionEvent event) {
		try {
			Log.d(TAG, "Single tap detected on an TeltevikTextView icon");

			// A position of -1 means the touch did not map to a text offset; otherwise only the
			// first info span at that offset is clicked.
			int pos = mTeltevikEditTextAndTextViewerCommonPart
					.getPositionOfTouchEventInText(event);
			if (pos != -1) {
				TeltevikIconInfoSpan[] infoSpans = getText()
						.getSpans(pos, pos, TeltevikIconInfoSpan.class);
				if (infoSpans.length != 0) {
					infoSpans[0].onClick(this);
				}
			} else {
				Log.d(TAG, "single tap detected on an TeltevikTextView icon, but position is -1!!!");
			}
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught excedption in onSingleTap. Event is: " + event,
					ex);

		}

	}

	@Override
	public boolean callSuperOnTextContextMenuItem(int id) {
		// Reaches TextView's own handler; the common part calls these instead of the overrides,
		// which would route back to it.
		return super.onTextContextMenuItem(id);
	}

	@Override
	public boolean callSuperOnTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean callSuperDispatchKeyEventPreIme(KeyEvent event) {
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public Editable getText() {
		// Checks initialization before each read outside edit mode; the cast relies on setText
		// storing text as EDITABLE.
		if (!isInEditMode()) {
			TeltevikStatics.makeSureTeltevikIsInitialized(false);
		}

		return (Editable) super.getText();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (isInEditMode()) {

			super.setText(text, type);
			return;
		}

		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		try {
			// Null becomes an empty string so the base call and the length in the timing report
			// get a value.
			if (text == null) {
				text = "";
			}

			long startTime = System.currentTimeMillis();

			// The requested buffer type is ignored so getText can always cast to Editable.
			super.setText(text, BufferType.EDITABLE);

			// Guarded because TextView's constructor can call setText before this field is
			// assigned.
			if (mTeltevikEditTextAndTextViewerCommonPart != null) {
				mTeltevikEditTextAndTextViewerCommonPart.onSetText(getText());
			}

			// Timing is reported only once the analytics reporter is initialized.
			if (AnalyticsReporter.isInitialized()) {
				AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose, startTime,
						"Performance", "Set Text To Label",
						String.valueOf(text.length()), "Text View",
						"num chars");
			}
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught excedption in setText. Text is: " + text, ex);
		}
	}

	public void setSelection(int start, int stop) {
		try {
			Selection.setSelection(getText(), start, stop);
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught excedption in setSelection. start is: " + start
					+ ". Stop is: " + stop, ex);
		}
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		mTeltevikEditTextAndTextViewerCommonPart
				.removeTextChangedListener(watcher);
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		// Watchers added from outside go through the common part rather than straight to TextView.
		mTeltevikEditTextAndTextViewerCommonPart.addTextChangedListener(watcher);
	}

	public void setSelection(int index) {
		try {
			Selection.setSelection(getText(), index);
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught excedption in setSelection. Index is: " + index,
					ex);
		}
	}

	public void selectAll() {
		try {
			Selection.selectAll(getText());
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught excedption in selectAll", ex);
		}
	}

	public void extendSelection(int index) {
		try {
			Selection.extendSelection(getText(), index);
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught excedption in extendSelection. Index is: "
					+ index, ex);
		}
	}

	@Override
	public void callSuperSetSelection(int start, int stop) {
		// Routes to this class's own selection wrappers, which log and swallow failures, rather
		// than to a superclass method.
		setSelection(start, stop);

	}

	@Override
	public void callSuperSetSelection(int index) {
		setSelection(index);

	}

	@Override
	public void callSuperExtendSelection(int index) {
		extendSelection(index);

	}

	@Override
	public void callSuperSelectAll() {
		selectAll();

	}

	@Override
	public void callSuperRemoveTextChangedListener(TextWatcher watcher) {
		// Registers directly on the base TextView, bypassing the common part.
		super.removeTextChangedListener(watcher);

	}

	@Override
	public void callSuperAddTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
	}

	@Override
	public ITeltevikTextWatcher addTheTeltevikTextWatcher() {
		// Returns the watcher the common part attached; TeltevikTextViewTextWatcher checks that it
		// is itself.
		return mTeltevikEditTextAndTextViewerCommonPart
				.addTheTeltevikTextWatcher();
	}

	@Override
	public ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
		return mTeltevikEditTextAndTextViewerCommonPart
				.removeTheTeltevikTextWatcher();
	}
}
