/*
 * Forwards nearly all Teltevik behaviour to a TeltevikEditTextAndTextViewCommonPart built in the
 * constructor. The view serves that part as its ITeltevikTextEditor by exposing the superclass
 * methods. The touch, key, context menu and setText overrides catch every Throwable, log it and
 * return a default rather than let it escape. In layout-editor mode the common part and the info
 * displayer are not created, and setText goes straight to TextView. Small-icon and clickable-icon
 * flags come from XML attributes and can later be changed by setters.
 */
package com.teltevik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikStatics;

/**
 * A TextView that shows Teltevik icons in its text; touch, key, context menu, selection and watcher
 * calls are routed through a shared common part, which calls back into the callSuper methods to
 * reach the plain TextView behavior.
 */
public class TeltevikTextView extends TextView implements ITeltevikGestureResponder, ITeltevikTextEditor, IIconInfoDisplayer, ITeltevikTextContainer {
    private TeltevikEditTextAndTextViewCommonPart mTeltevikEditTextAndTextViewerCommonPart;
    private static final String TAG = "TeltevikTextView";

    /**
     * Static, so one counter is shared by all instances and used to sample setText timing reports.
     */
    private static int sSetTextTimingCounter = 0;
    private TeltevikIconInfoDisplayer mIconInfoDisplayer;
    public boolean mUseSmallIcons = false;
    /**
     * Hash of the last text passed to setText; -1 means none has been recorded yet.
     */
    private int mOldTextHashCode = -1;
    private boolean mIconsClickable = true;

    public TeltevikTextView(Context context) {
        this(context, null);
    }

    public TeltevikTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode is true in the layout editor preview, where the Teltevik helpers and
        // attribute parsing are skipped.
        if (!isInEditMode()) {
            mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
            mIconInfoDisplayer = new TeltevikIconInfoDisplayer();
            init(attrs);
        }
    }

    public TeltevikTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
            mIconInfoDisplayer = new TeltevikIconInfoDisplayer();
            init(attrs);
        }
    }

    /**
     * Without attrs the field defaults stay (small icons false, clickable true). Any exception is
     * logged, so a bad attribute never makes construction fail.
     */
    private void init(AttributeSet attrs) {
        try {
            if (null == attrs) {
                return;
            }
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TeltevikSmallIcons);
            for (int i = 0; i < a.getIndexCount(); ++i) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.TeltevikSmallIcons_teltevik_use_small_icons) {
                    mUseSmallIcons = a.getBoolean(attr, false);
                } else if (attr == R.styleable.TeltevikSmallIcons_teltevik_icons_clickable) {
                    mIconsClickable = a.getBoolean(attr, true);
                }
            }
            // Returns the TypedArray to the framework once both flags are read.
            a.recycle();
        } catch (Throwable t) {
            Log.e(true, TAG, "Caught Exception in Ctor", t);
        }

    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        try {
            return mTeltevikEditTextAndTextViewerCommonPart.onTextContextMenuItem(id);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in onTextContextMenuItem. Id is: " + id, ex);
            // On failure the menu item is reported as handled.
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        try {
            return mTeltevikEditTextAndTextViewerCommonPart.dispatchKeyEventPreIme(event);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in dispatchKeyEventPreIme. Event is: " + event, ex);
            // On failure the key event is reported as consumed.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // When icons are not clickable the common part is not consulted at all, and touches
            // get plain TextView handling.
            if (!mIconsClickable) {
                Log.v(TAG, "Icons are not clickable so passing touch event to super");
                return super.onTouchEvent(event);
            }

            boolean handleEvent = mTeltevikEditTextAndTextViewerCommonPart.onTouchEvent(event);
            return handleEvent;
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in onTouchEvent. Event is: " + event, ex);
            return true;
        }
    }

    @Override
    public void displayIconInfo(TeltevikInternalIconInfoSpan iconInfoSpan, ITeltevikTextContainer textContainer) {
        mIconInfoDisplayer.displayIconInfo(iconInfoSpan, textContainer);
    }

    @Override
    public void onSingleTap(MotionEvent e) {
        try {
            Log.d(TAG, "Single tap detected on an TeltevikTextView icon");
            // -1 means the touch did not map to a position in the text.
            int pos = mTeltevikEditTextAndTextViewerCommonPart.getPositionOfTouchEventInText(e);
            if (pos != -1) {
                // Looks for info spans covering exactly pos; if several overlap, only the first
                // one gets the click.
                ITeltevikIconInfoSpan[] spans = getText().getSpans(pos, pos, ITeltevikIconInfoSpan.class);
                if (spans.length != 0) {
                    ITeltevikIconInfoSpan oneOfTheSpans = spans[0];
                    long eventTime = -1;
                    // An event time is passed only for ACTION_DOWN; otherwise -1 marks it as
                    // irrelevant to the span.
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        eventTime = e.getEventTime();
                    }
                    // The common part is passed as the text container the icon was touched on.
                    oneOfTheSpans.onClick(mTeltevikEditTextAndTextViewerCommonPart, eventTime);
                }

            } else {
                Log.d(TAG, "single tap detected on an TeltevikTextView icon, but position is -1!!!");
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in onSingleTap. Event is: " + e, ex);
        }
    }

    @Override
    public boolean callSuperOnTextContextMenuItem(int id) {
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
        // Teltevik is initialized before the text is read, except in the layout editor.
        if (!isInEditMode()) {
            TeltevikStatics.makeSureTeltevikIsInitialized(false);
        }
        CharSequence t = super.getText();
        // Returns the view's own buffer when it is Editable. Otherwise it returns a new Editable
        // copy, so edits to it do not reach the view; a non-empty copy is also logged as an error.
        if (t instanceof Editable) {
            return (Editable) t;
        } else if (!TextUtils.isEmpty(t)) {
            Log.e(true, TAG, "The text was not ediable: " + t);
        }
        return Editable.Factory.getInstance().newEditable(t);
    }

    @Override
    public void setText(CharSequence text, boolean justCallSuper) {
        // With justCallSuper the Teltevik processing in setText(CharSequence, BufferType) is
        // skipped and the text goes straight to TextView.
        if (justCallSuper) {
            super.setText(text, TextView.BufferType.EDITABLE);
        } else {
            setText(text, TextView.BufferType.EDITABLE);
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {

        // In the layout editor the text is set without any Teltevik processing or initialization.
        if (isInEditMode()) {
            super.setText(text, type);
            return;
        }
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        try {
            Log.d(TAG, "Setting text: " + text);
            // Null becomes "", so the hashCode and length calls below always have a value.
            if (null == text) {
                text = "";
            }
            // t captures the previous text before super.setText replaces it, and onSetText
            // receives both the new and the old text.
            Editable t = null;
            boolean textWasNull = false;
            try {
                t = getText();
            } catch (ClassCastException ex) {
                textWasNull = true;
                t = Editable.Factory.getInstance().newEditable("");
                Log.v(TAG, "set text cast exception caught");
            }
            // The incoming text's hash is compared with the last one and then stored for the next
            // call.
            int newHashCode = text.hashCode();
            if (!textWasNull && null != t && newHashCode == mOldTextHashCode && mOldTextHashCode != -1) {
                Log.v(TAG, "Trying to set the same text, so doing nothing..");
            }
            mOldTextHashCode = newHashCode;
            long beforeTime = System.currentTimeMillis();
            // Always stored as EDITABLE, so getText normally returns the view's own buffer rather
            // than a copy.
            super.setText(text, TextView.BufferType.EDITABLE);
            // The common part is assigned only after the superclass constructor returns, so a
            // setText call made while that constructor runs sees null here.
            if (null != mTeltevikEditTextAndTextViewerCommonPart) {
                mTeltevikEditTextAndTextViewerCommonPart.onSetText(getText(), t);

            }

            if (AnalyticsReporter.isInitialized()) {
                // Counts only while analytics is initialized and reports one call in thirty. For
                // example, counter values 0, 30 and 60 report, and 1 to 29 do not.
                if (sSetTextTimingCounter % 30 == 0) {
                    // The time is measured from before super.setText and labelled with the text's
                    // character count.
                    AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, beforeTime, "Performance", "Set Text To Label", String.valueOf(text.length()), TAG, "num chars");
                }
                ++sSetTextTimingCounter;
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in setText. Text is: " + text, ex);
        }
    }

    /**
     * Applies the selection to getText(); any failure is logged instead of thrown.
     */
    public void setSelection(int start, int stop) {
        try {
            Selection.setSelection(getText(), start, stop);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in setSelection. start is: " + start + ". Stop is: " + stop, ex);
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        // Watchers are managed by the common part, which reaches TextView itself through
        // callSuperRemoveTextChangedListener.
        mTeltevikEditTextAndTextViewerCommonPart.removeTextChangedListener(watcher);

    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        mTeltevikEditTextAndTextViewerCommonPart.addTextChangedListener(watcher);
    }

    public void setSelection(int index) {
        try {
            Selection.setSelection(getText(), index);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in setSelection. Index is: " + index, ex);
        }
    }

    public void selectAll() {
        try {
            Selection.selectAll(getText());
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in selectAll", ex);
        }
    }

    public void extendSelection(int index) {
        try {
            Selection.extendSelection(getText(), index);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in extendSelection. Index is: " + index, ex);
        }
    }

    /**
     * The plain selection path here is this class's Selection-based setSelection, which logs
     * failures.
     */
    @Override
    public void callSuperSetSelection(int start, int stop) {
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
        // Calls TextView directly; calling this.removeTextChangedListener would send the watcher
        // back to the common part.
        super.removeTextChangedListener(watcher);
    }

    @Override
    public void callSuperAddTextChangedListener(TextWatcher watcher) {
        // Calls TextView directly; the public override would route the watcher back to the common
        // part.
        super.addTextChangedListener(watcher);
    }

    @Override
    public ITeltevikTextWatcher addTheTeltevikTextWatcher() {
        return mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
    }

    @Override
    public ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
        return mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();

    }

    @Override
    protected void onDetachedFromWindow() {
        // The common part is told before the superclass detaches the view.
        mTeltevikEditTextAndTextViewerCommonPart.onDetachFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs after super.onLayout, so the new layout is already applied when the common part is
        // notified.
        mTeltevikEditTextAndTextViewerCommonPart.onLayoutCalled();
    }

    public void setDoNotShowIcons(boolean dontShow) {
        // Writes the flag straight onto the common part, which owns icon display.
        mTeltevikEditTextAndTextViewerCommonPart.mDoNotShowIcons = dontShow;
    }

    public void setUseSmallIcons(boolean use) {
        // Only stores the flag; this method does not redraw or reset the text.
        mUseSmallIcons = use;
    }

    /**
     * Set whether or not icons on this view pop-up the icon info on touch.
     * Default is true
     *
     * @param clickable
     *            whether or not icons should pop-up the info if clicked
     */
    public void setIconsClickable(boolean clickable) {
        // Read on the next onTouchEvent, so it takes effect from the next touch.
        mIconsClickable = clickable;
    }

    @Override
    public void registerSetTextListener(TeltevikMessageListViewItemWrapperLayout.OnSetTextListener textChangedListener) {
        mTeltevikEditTextAndTextViewerCommonPart.registerSetTextListener(textChangedListener);
    }

    @Override
    public void unregisterSetTextListener(TeltevikMessageListViewItemWrapperLayout.OnSetTextListener listener) {
        mTeltevikEditTextAndTextViewerCommonPart.unregisterSetTextListener(listener);
    }

    @Override
    public Point getPointOfPositionInText(int pos, boolean isTop) {
        return mTeltevikEditTextAndTextViewerCommonPart.getPointOfPositionInText(pos, isTop);
    }

    @Override
    public View getView() {
        // The view that holds the text is this view itself.
        return this;
    }

    @Override
    public TeltevikDynamicImageSpansContainer getDynamicImageSpansContainer() {
        return mTeltevikEditTextAndTextViewerCommonPart.getDynamicImageSpansContainer();
    }

    @Override
    public void removeTextWatchers() {
        mTeltevikEditTextAndTextViewerCommonPart.removeTextWatchers();
    }

    @Override
    public void addBackTheTextWatchers() {
        mTeltevikEditTextAndTextViewerCommonPart.addBackTheTextWatchers();
    }

    @Override
    public void onLoadedImageSuccessfuly() {
        mTeltevikEditTextAndTextViewerCommonPart.onLoadedImageSuccessfuly();
    }

    @Override
    public void onErrorLoadingImage() {
        mTeltevikEditTextAndTextViewerCommonPart.onErrorLoadingImage();
    }

    @Override
    public IIconInfoDisplayer getIconInfoDisplayer() {
        // Returns this view, whose displayIconInfo forwards to mIconInfoDisplayer.
        return this;
    }
}
