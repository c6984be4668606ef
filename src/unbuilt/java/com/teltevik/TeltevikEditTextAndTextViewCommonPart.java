/*
 * Holds the behaviour shared by the Teltevik text widgets. It wraps one TextView and feeds its
 * touches to a gesture detector. It maps touch coordinates to text offsets and offsets back to
 * view points. It turns encoded icons into spans when text is set or pasted. Cut and copy first
 * rewrite the selected range as an icon encoding in plain characters and then hand off to the
 * widget's superclass; copy restores the earlier text afterwards. Its own rewrites of the text sit
 * between removing and re-adding the single Teltevik text watcher, so the watcher does not react
 * to them. Superclass behaviour is reached only through ITeltevikTextEditor casts.
 */
package com.teltevik;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.JsonParser;
import com.teltevik.quick.action.QuickAction;

import java.util.HashSet;

/**
 * Shared logic for TeltevikEditText and TeltevikTextView. Both delegate to it and reach their own
 * superclass behaviour through ITeltevikTextEditor. The widget must also implement
 * ITeltevikGestureResponder, because the constructor casts it to that type.
 */
class TeltevikEditTextAndTextViewCommonPart implements ITeltevikTextContainer {

    private static final String TAG = "TeltevikEditTextAndTextViewCommonPart";

    private TextView mTextView;

    /**
     * Fixed at construction from the widget's runtime type; when true the constructor also reports
     * a new analytics session.
     */
    private boolean mIsEditText;

    private GestureDetectorCompat mGestureDetector;

    private TeltevikGestureListener mGestureListener;

    private ITeltevikTextWatcher mTextWatcher;

    /**
     * Tracks whether mTextWatcher is registered on the widget right now, so the add and remove
     * helpers register or unregister it at most once.
     */
    private boolean mTextWatcherEnabled = false;

    private QuickAction mQuickAction;

    /**
     * When set, onSetText strips every Teltevik span after decoding.
     */
    boolean mDoNotShowIcons = false;

    private TeltevikDynamicImageSpansContainer mDynamicImageSpansContainer = null;

    /**
     * Every onSetText call notifies these listeners, and registering notifies a new listener once.
     * A HashSet is used, so registering the same listener twice keeps one entry.
     */
    private HashSet<TeltevikMessageListViewItemWrapperLayout.OnSetTextListener> mSetTextListeners = new HashSet<TeltevikMessageListViewItemWrapperLayout.OnSetTextListener>();

    public TeltevikEditTextAndTextViewCommonPart(TextView widget) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        mTextView = widget;

        mIsEditText = mTextView instanceof TeltevikEditText;

        if (mIsEditText) {
            AnalyticsReporter.reportNewSession();
        }

        mGestureListener = new TeltevikGestureListener(
                (ITeltevikGestureResponder) mTextView);

        // onTouchEvent passes every event to this detector before anything else, so taps, double
        // taps and long presses reach mGestureListener.
        mGestureDetector = new GestureDetectorCompat(mTextView.getContext(),
                mGestureListener);

        mDynamicImageSpansContainer = new TeltevikDynamicImageSpansContainer(
                this);

        // Only edit texts get the Teltevik text watcher. For a TextView mTextWatcher stays null,
        // and the add and remove helpers return without doing anything.
        if (mIsEditText) {
            mTextWatcher = new TeltevikEditTextTextWatcher(
                    (TeltevikEditText) mTextView);
            addTheTeltevikTextWatcher();
        }

    }

    /**
     * min and max start as the whole text and are narrowed to the ordered selection only while the
     * view has focus; selStart and selEnd stay 0 when unfocused. Ids other than the three handled
     * below go straight to the superclass.
     */
    boolean onTextContextMenuItem(int id) {
        final int ID_CUT = 16908320;
        final int ID_COPY = 16908321;
        final int ID_PASTE = 16908322;

        int min = 0;
        int max = mTextView.getText().length();
        int selStart = 0;
        int selEnd = 0;
        if (mTextView.isFocused()) {
            selStart = mTextView.getSelectionStart();
            selEnd = mTextView.getSelectionEnd();

            // The selection ends may be reversed, or -1 when there is no selection, so they are
            // ordered and clamped at 0. Example: a focused selection dragged backward from 9 to 4
            // gives min 4 and max 9.
            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }

        switch (id) {
            case ID_CUT:
                // Cut passes copy=false, so copyOrCut leaves the encoded text in place for the
                // superclass to remove.
                return copyOrCut(id, min, max, selStart, selEnd, false);

            case ID_COPY:
                return copyOrCut(id, min, max, selStart, selEnd, true);

            case ID_PASTE:
                // The watcher stays off across both the superclass paste and the decoding below,
                // so neither triggers it; decoding then runs over the whole text, not only the
                // pasted part.
                removeTheTeltevikTextWatcher();
                boolean result = ((ITeltevikTextEditor) mTextView)
                        .callSuperOnTextContextMenuItem(id);

                JsonParser parser = TeltevikPhraseReplacementData
                        .getDataParser();

                // Only TeltevikTextView carries mUseSmallIcons; other widgets decode with normal
                // icons.
                boolean useSmallIcons = false;
                if (mTextView instanceof TeltevikTextView) {
                    useSmallIcons = ((TeltevikTextView) mTextView).mUseSmallIcons;
                }

                // When a widget is both kinds of displayer, the suggestion displayer branch wins.
                if (mTextView instanceof ISuggestionDisplayer) {

                    TeltevikIconConverter.decodeMessage(mTextView.getContext(),
                            (Editable) mTextView.getText(),
                            (ISuggestionDisplayer) mTextView, null, this,
                            parser,
                            TeltevikPrivateConfig.IconEncodingMethod.Invisible,
                            useSmallIcons, true, false, false);
                } else if (isIconInfoDisplayer()) {
                    TeltevikIconConverter.decodeMessage(mTextView.getContext(),
                            (Editable) mTextView.getText(), null,
                            (IIconInfoDisplayer) mTextView, this, parser,
                            TeltevikPrivateConfig.IconEncodingMethod.Invisible,
                            useSmallIcons, true, false, false);
                } else {
                    Log.e(true,
                            "TeltevikEditTextAndTextViewCommonPart",
                            "mTextView is not a suggestion diplayer and not icon info displayer");
                }

                addTheTeltevikTextWatcher();
                return result;

            default:
                return ((ITeltevikTextEditor) mTextView)
                        .callSuperOnTextContextMenuItem(id);
        }
    }

    /**
     * Consumes the back key before the input method sees it. The first down (repeat 0) starts
     * tracking and returns true, and the up returns the result of onBack. Other keys and repeated
     * back downs go to the superclass.
     */
    boolean dispatchKeyEventPreIme(KeyEvent event) {
        Log.d(TAG, "In dispatch key event pre ime. Key is: " + event.getAction());
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {

                // This object is the tracking target, so handleUpEvent can mark the matching up
                // event as tracked.
                mTextView.getKeyDispatcherState().startTracking(event, this);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {

                mTextView.getKeyDispatcherState().handleUpEvent(event);
                if (event.isTracking() && !event.isCanceled()) {
                    return onBack();
                }

                return onBack();
            }
        }

        return ((ITeltevikTextEditor) mTextView)
                .callSuperDispatchKeyEventPreIme(event);
    }

    /**
     * Touches outside the text, or at an offset with no suggestion or icon info span, go to the
     * superclass and return its result. Touches on such a span return true and are copied into the
     * gesture listener from ACTION_DOWN on. A later double tap or long press then replays the
     * copies to the superclass, while a confirmed single tap goes to the responder instead.
     */
    boolean onTouchEvent(MotionEvent ev) {
        Log.d(TAG, "in on touch event: " + ev.getAction());
        mGestureDetector.onTouchEvent(ev);

        int pos = getPositionOfTouchEventInText(ev);
        boolean touchEventForTextView = false;

        if (pos == -1) {
            touchEventForTextView = true;
        } else {
            TeltevikSuggestionSpan[] link = ((Editable) mTextView.getText())
                    .getSpans(pos, pos, TeltevikSuggestionSpan.class);

            ITeltevikIconInfoSpan[] iconInfoSpans = ((Editable) mTextView
                    .getText()).getSpans(pos, pos, ITeltevikIconInfoSpan.class);

            if (link.length == 0 && iconInfoSpans.length == 0) {
                touchEventForTextView = true;
                // Leaving a span area also clears any events recorded so far.
                mGestureListener.setRecordEvents(false);
            } else {
                boolean motionEventHandledBySuperClass = false;

                // While recording, each event is stored once; the following check stores an
                // ACTION_DOWN only when it starts a new recording, so it is not stored twice.
                if (mGestureListener.ismRecordEvents()) {
                    mGestureListener.recordEvent(ev);
                }

                if (ev.getAction() == MotionEvent.ACTION_DOWN
                        && !mGestureListener.ismRecordEvents()) {
                    mGestureListener.setRecordEvents(true);
                    mGestureListener.recordEvent(ev);
                }

                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (!motionEventHandledBySuperClass) {

                    }
                }

            }
        }

        if (touchEventForTextView) {
            return ((ITeltevikTextEditor) mTextView).callSuperOnTouchEvent(ev);
        } else {
            return true;
        }
    }

    /**
     * Moves the touch into layout coordinates by removing the total padding and adding the scroll,
     * then asks the layout for the line and the nearest character offset. Returns -1 when there is
     * no layout yet, or when the touch lies more than 25 px beyond the width of the line's text.
     */
    int getPositionOfTouchEventInText(MotionEvent ev) {

        Log.d(TAG, "event x: " + ev.getX() + " y: " + ev.getY());

        if (Utils.isAndroidVersionAtLeast(14)) {
        }

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        x -= mTextView.getTotalPaddingLeft(); // TODO: there is also
        // getExtendedPaddingTop() for
        // EditTex and other versions for
        // other fields
        y -= mTextView.getTotalPaddingTop();

        x += mTextView.getScrollX();
        y += mTextView.getScrollY();

        Layout layout = mTextView.getLayout();
        if (layout == null) {
            Log.w(false, TAG, "Reeived null layout for TextView or EditText, so not calculating position of touch event in text and returning -1");
            return -1;
        }
        // getLineForVertical clamps y to the first or last line, so touches above or below the
        // text still map to an offset; only the horizontal check below can reject them.
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        int paragraphDirection = layout.getParagraphDirection(line);

        int maxLineRight = (int) layout.getLineWidth(line);

        if (paragraphDirection == Layout.DIR_LEFT_TO_RIGHT) {

        } else if (paragraphDirection == Layout.DIR_RIGHT_TO_LEFT) {
            Rect bounds = new Rect();
            layout.getLineBounds(line, bounds);
            x = bounds.width() - x;
            Log.d(TAG, "line bounds: " + bounds.toString());
            Log.d(TAG, "new X: " + x);
        }

        final int ADDITIONAL_PIXELS_FOR_CLICK_REGION = 25;

        if (x <= maxLineRight + ADDITIONAL_PIXELS_FOR_CLICK_REGION) {
            return off;
        } else {
            return -1;
        }

    }

    // ITeltevikTextContainer implementation.
    public Spannable getText() {
        return (Spannable) mTextView.getText();
    }

    /**
     * Maps a text offset to view coordinates, the reverse of the touch mapping. x is the layout's
     * horizontal position plus left padding minus horizontal scroll, and y is the line baseline
     * plus top padding minus vertical scroll. Returns null before layout.
     */
    public Point getPointOfPositionInText(int position, boolean fromTop) {
        // TODO: Handle position that's going beyond the text length (could be
        // one as key enter for next click position.

        int leftPadding = mTextView.getTotalPaddingLeft();
        int topPadding = mTextView.getTotalPaddingTop();

        Layout layout = mTextView.getLayout();

        if (layout == null) {
            Log.w(false, TAG, "Reeived null layout for TextView or EditText, so not calculating point in text and retuirning null");
            return null;
        }

        int line = layout.getLineForOffset(position);

        // Get the y position of the baseline of the line
        int baseline = layout.getLineBaseline(line);
        // Get the x position
        float x = layout.getPrimaryHorizontal(position);
        // Add for padding
        x += leftPadding;
        // Subtract for text scrolling (see onTouchEvent)
        x -= mTextView.getScrollX();

        float y = baseline;
        y += topPadding;
        y -= mTextView.getScrollY();

        if (fromTop) {
            // Take into account the top of the line (ascent)
            int ascent = layout.getLineAscent(line);
            // getLineAscent is negative, so adding it moves y up from the baseline to the top of
            // the line.
            y += ascent;
        } else {
            // Without fromTop, y becomes a distance measured up from the bottom padding edge.
            // Example: view height 300, baseline y 100 and bottom padding 10 give 190.
            int viewHeight = mTextView.getHeight();
            y = viewHeight - y - mTextView.getTotalPaddingBottom();
        }

        Point point = new Point(Math.round(x), Math.round(y));
        return point;
    }

    public View getView() {
        return mTextView;
    }

    // End of ITeltevikTextContainer implementation.

    // text copy or cute

    private boolean copyOrCut(int id, int min, int max, int selStart,
                              int selEnd, boolean copy) {
        // Keeps a separate copy of the text, then, with the watcher off, rewrites the live text so
        // that min..max holds the icon encoding as plain characters. It selects that range and
        // lets the superclass cut or copy it. For copy, the earlier text and selection are put
        // back afterwards. For cut, the watcher is re-added before the superclass runs, so it sees
        // the removal.
        Log.v(TAG, "copy or cut. id: " + id + " min: " + min + " max: " + max
                + " selStart: " + selStart + " selEnd: " + selEnd + " copy: "
                + copy);

        // newEditable builds a new Editable from the current text, so the rewrite below leaves
        // this copy as it was for the copy path to restore.
        Editable unchanged = Editable.Factory.getInstance().newEditable(
                mTextView.getText());

        removeTheTeltevikTextWatcher();

        Editable dirty = (Editable) mTextView.getText();

        // We fix the position in case there are icons before/after it.
        ITeltevikImageSpan[] imageSpansStart = dirty.getSpans(min, min,
                ITeltevikImageSpan.class);
        ITeltevikImageSpan[] imageSpansEnd = dirty.getSpans(max, max,
                ITeltevikImageSpan.class);

        // Widens the start so no icon is split. A span crossing min moves min back to its start,
        // and a span ending exactly at min is skipped because it lies wholly before. Example: icon
        // span 3..7 and selection start 5 give min 3.
        if (imageSpansStart != null && imageSpansStart.length > 0) {
            for (ITeltevikImageSpan span : imageSpansStart) {
                int e = dirty.getSpanEnd(span);
                if (e == min) {
                    continue;
                }
                int s = dirty.getSpanStart(span);
                if (s < min) {
                    min = s;
                }
            }
        }

        // The same at the end: a span crossing max moves max to its end, and one starting exactly
        // at max is left out. Example: icon span 10..14 and max 12 give max 14.
        if (imageSpansEnd != null && imageSpansEnd.length > 0) {
            for (ITeltevikImageSpan span : imageSpansEnd) {
                int s = dirty.getSpanStart(span);
                if (s == max) {
                    continue;
                }
                int e = dirty.getSpanEnd(span);
                if (e > max) {
                    max = e;
                }
            }
        }

        // We then remove all the word span markers that might be inside the
        // selection
        ITeltevikWordMarkerSpan[] spansToRemove = dirty.getSpans(min, max,
                ITeltevikWordMarkerSpan.class);
        if (spansToRemove != null && spansToRemove.length > 0) {
            for (ITeltevikWordMarkerSpan spanToRemove : spansToRemove) {
                dirty.removeSpan(spanToRemove);
            }
        }

        // Only the slice min..max is encoded. The text before min stays in place, and the suffix
        // is saved before the deletion and appended after the encoding, so the length changes by
        // the difference between the encoding and the slice.
        String replacement = TeltevikIconConverter.encodeMessage(
                (Spannable) dirty.subSequence(min, max),
                mTextView.getContext(),
                false,
                TeltevikPrivateConfig.IconEncodingMethod.Invisible,
                true);

        CharSequence suffix = dirty.subSequence(max, dirty.length());

        // TODO: code is accessing the data, so we really need to get a lock on
        // it

        dirty.delete(min, dirty.length());

        dirty.append(replacement);
        dirty.append(suffix);

        // Selecting the encoded run makes the superclass cut or copy exactly that text; the
        // setSelection wrapper clamps the end to the text length.
        setSelection(min, min + replacement.length());

        if (!copy) {
            addTheTeltevikTextWatcher();
        }
        boolean result = ((ITeltevikTextEditor) mTextView)
                .callSuperOnTextContextMenuItem(id);
        // For copy, the saved text and original selection are restored before the watcher is
        // re-added, so the restore does not trigger it.
        if (copy) {
            ((ITeltevikTextEditor) mTextView).setText(unchanged, true);

            setSelection(selStart, selEnd);
            addTheTeltevikTextWatcher();
        }

        return result;
    }

    // End text copy or cute.

    public void setSelection(int start, int stop) {
        // Only the end is clamped to the text length; start is passed on unchanged.
        if (stop > mTextView.getText().length()) {
            stop = mTextView.getText().length();
        }
        ((ITeltevikTextEditor) mTextView).callSuperSetSelection(start, stop);
    }

    public void setSelection(int index) {
        // An index past the end is moved to the end of the text, so the superclass never receives
        // an offset beyond the text.
        if (index > mTextView.getText().length()) {
            index = mTextView.getText().length();
        }
        ((ITeltevikTextEditor) mTextView).callSuperSetSelection(index);
    }

    public void selectAll() {
        ((ITeltevikTextEditor) mTextView).callSuperSelectAll();
    }

    public void extendSelection(int index) {
        // Limits the extension so that the selection end never passes the text length.
        if (index > mTextView.getText().length()) {
            index = mTextView.getText().length();
        }
        ((ITeltevikTextEditor) mTextView).callSuperExtendSelection(index);
    }

    // Return values are (0) - center point above the line, (1) - center point below the line.
    Point[] calculateCenterPointsForAboveAndBelowLine(int start, int end) {
        return calculateCenterPointsForAboveAndBelowLine(start, end, this);
    }

    /**
     * Both points take the horizontal midpoint of start and end: the above point uses the start's
     * line-top y, and the below point uses the end's distance from the bottom. Example: x 40 and
     * 120 give center x 80. Returns null when the layout is missing, since the first lookup is
     * then null.
     */
    static Point[] calculateCenterPointsForAboveAndBelowLine(int start,
                                                             int end,
                                                             ITeltevikTextContainer textContainer) {
        Point startPointForAboveLine = textContainer
                .getPointOfPositionInText(start, true);

        Point endPointForAboveLine = textContainer.getPointOfPositionInText(
                end, true);

        if (startPointForAboveLine == null || endPointForAboveLine == null) {
            return null;
        }

        Point centerPointForAboveLine = new Point(
                (startPointForAboveLine.x + endPointForAboveLine.x) / 2,
                startPointForAboveLine.y);

        Point startPointForBelowLine = textContainer.getPointOfPositionInText(
                start, false);

        Point endPointForBelowLine = textContainer.getPointOfPositionInText(
                end, false);

        if (startPointForAboveLine == null || endPointForBelowLine == null) {
            return null;
        }

        Point centerPointForBelowLine = new Point(
                (startPointForBelowLine.x + endPointForBelowLine.x) / 2,
                endPointForBelowLine.y);

        Log.v(TAG, "start pos: " + start + "end pos: " + end);
        Log.v(TAG, "center point for above line: "
                + centerPointForAboveLine.x + " " + centerPointForAboveLine.y);
        Log.v(TAG, "center point for below line: "
                + centerPointForBelowLine.x + " " + centerPointForBelowLine.y);

        return new Point[]{centerPointForAboveLine, centerPointForBelowLine};

    }

    /**
     * Keeps one quick action per widget: a previous one that is still showing is dismissed before
     * the new one replaces it in mQuickAction.
     */
    QuickAction createAndSetNewQuickAction(View anchor, JsonParser parser, boolean showCreditsIfStoreIsEnabled) {
        if (mQuickAction != null && mQuickAction.isShowing()) {
            mQuickAction.dismiss();
        }

        mQuickAction = new QuickAction(mTextView.getContext(), anchor, parser, showCreditsIfStoreIsEnabled, false, true);
        return mQuickAction;
    }

    /**
     * Removal is idempotent, tracked by mTextWatcherEnabled. This keeps the Teltevik watcher
     * registered at most once.
     */
    ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
        if (!mIsEditText) {
            return mTextWatcher;
        }

        if (mTextWatcherEnabled) {
            ((ITeltevikTextEditor) mTextView)
                    .callSuperRemoveTextChangedListener(mTextWatcher);
            mTextWatcherEnabled = false;
        }
        return mTextWatcher;
    }

    ITeltevikTextWatcher addTheTeltevikTextWatcher() {
        if (!mIsEditText) {
            return mTextWatcher;
        }

        if (!mTextWatcherEnabled) {
            ((ITeltevikTextEditor) mTextView)
                    .callSuperAddTextChangedListener(mTextWatcher);
            mTextWatcherEnabled = true;
        }

        return mTextWatcher;
    }

    /**
     * Public pair that acts only through the tracked helpers, so for text views both do nothing.
     */
    public void removeTextWatchers() {
        removeTheTeltevikTextWatcher();
    }

    public void addBackTheTextWatchers() {
        addTheTeltevikTextWatcher();
    }

    /**
     * Removing an Teltevik watcher from outside is sent through the tracked helper, so the enabled
     * flag stays in step with the real registration.
     */
    void removeTextChangedListener(TextWatcher watcher) {

        // We might allow that someone will remove the Teltevik text watcher, but
        // then it will interfere with all the methods that first remove all the
        // Teltevik textwatchers

        if (watcher instanceof ITeltevikTextWatcher) {
            Log.e(true, TAG, "Removing the Teltevik text watcher not through calling removeTheTeltevikTextWatcher() which makes sure that there is a max of only one such watcher at each time");
            removeTheTeltevikTextWatcher();
        } else {
            ((ITeltevikTextEditor) mTextView)
                    .callSuperRemoveTextChangedListener(watcher);
        }
    }

    /**
     * Mirrors removeTextChangedListener. A Teltevik watcher passed in is logged, and mTextWatcher
     * is registered through the tracked helper instead of the passed instance. Other watchers go
     * to the superclass.
     */
    void addTextChangedListener(TextWatcher watcher) {

        // Look at removeTextChangedListener for explanation.
        if (watcher instanceof ITeltevikTextWatcher) {
            Log.e(true,
                    TAG,
                    "Adding the Teltevik text watcher not through calling addTheTeltevikTextWatcher() which makes sure that there is a max of only one such watcher at each time");
            addTheTeltevikTextWatcher();
        } else {
            ((ITeltevikTextEditor) mTextView)
                    .callSuperAddTextChangedListener(watcher);
        }

    }

    public TeltevikDynamicImageSpansContainer getDynamicImageSpansContainer() {
        return mDynamicImageSpansContainer;
    }

    /**
     * These hooks forward widget events to the dynamic image span container.
     */
    void onRemoveDynamicImageSpan(ITeltevikDynamicImageSpan span) {
        mDynamicImageSpansContainer.onRemoveSpan(span);
    }

    void onDetachFromWindow() {
        mDynamicImageSpansContainer.onDetachFromWindowCalled();
    }

    void onLayoutCalled() {
        mDynamicImageSpansContainer.onLayoutCalled();
    }

    /**
     * Listeners hear every call, including empty text. Otherwise, with the watcher off, icon info
     * displayers get encoded icons decoded into spans on the live text and, when configured, key
     * phrases replaced by icons. The dynamic image container is then updated, the watcher is
     * re-added and a backend sync is requested if necessary.
     */
    void onSetText(CharSequence text, Spannable editable) {

        if (mSetTextListeners != null) {
            for (TeltevikMessageListViewItemWrapperLayout.OnSetTextListener listener : mSetTextListeners) {
                listener.onSetText(text);
            }
        }

        // text == editable compares identity: setting the widget's own editable again skips
        // decoding.
        if (text.length() == 0 || text == editable) {
            return;
        }

        // Decoding works on the widget's live text, not on the text argument.
        Editable realEditable = (Editable) mTextView.getText();

        removeTheTeltevikTextWatcher();

        JsonParser parser = TeltevikPhraseReplacementData.getDataParser();

        boolean useSmallIcons = false;
        if (mTextView instanceof TeltevikTextView) {
            useSmallIcons = ((TeltevikTextView) mTextView).mUseSmallIcons;
        }

        if (mTextView instanceof ISuggestionDisplayer) {

            Log.d(TAG, "Decode start");
            Log.d(TAG, "Decode end");

        } else if (isIconInfoDisplayer()) {
            Log.d(TAG, "Start decode");
            TeltevikIconConverter.decodeMessage(mTextView.getContext(),
                    realEditable,
                    null,
                    (IIconInfoDisplayer) mTextView,
                    this,
                    parser,
                    null,
                    useSmallIcons,
                    false,
                    false,
                    false);
            Log.d(TAG, "End decode");

            if (TeltevikPrivateConfig.getInstance().autoReplaceKeyPhrasesInTextView) {
                Log.d(TAG, "Start autoreplace phrases");
                TeltevikIconConverter
                        .autoreplaceTextWithIcons(realEditable,
                                mTextView.getContext(),
                                (IIconInfoDisplayer) mTextView, useSmallIcons);
                Log.d(TAG, "End autoreplace phrases");
            }

        } else {
            Log.e(true,
                    "TeltevikEditTextAndTextViewCommonPart",
                    "mTextView is not a suggestion diplayer and not icon info displayer");
        }


        // Icons are decoded first and then stripped, which leaves the text without any Teltevik
        // spans.
        if (mDoNotShowIcons) {
            TeltevikIconConverter.removeAllTeltevikSpans(realEditable);
        }

        mDynamicImageSpansContainer.onSetText(realEditable, editable);

        addTheTeltevikTextWatcher();

        TeltevikBackendSyncChecker.requestSyncWithServerIfNecessary();
    }

    /**
     * Image load callbacks that this class leaves empty.
     */
    public void onLoadedImageSuccessfuly() {
        //We are not using it here
    }

    public void onErrorLoadingImage() {
        //We are not using it here

    }

    private boolean isIconInfoDisplayer() {
        return mTextView instanceof IIconInfoDisplayer;
    }

    /**
     * Returns the widget as an IIconInfoDisplayer, or null when it is not one.
     */
    public IIconInfoDisplayer getIconInfoDisplayer() {
        if (isIconInfoDisplayer()) {
            return (IIconInfoDisplayer) mTextView;
        } else {
            return null;
        }
    }


    public void registerSetTextListener(TeltevikMessageListViewItemWrapperLayout.OnSetTextListener setTextListener) {
        // Because this is a set, a repeat registration adds nothing, but the immediate callback
        // below still fires each time.
        mSetTextListeners.add(setTextListener);

        // Notify the new listener of the current text right away.
        setTextListener.onSetText(getText());
    }

    public void unregisterSetTextListener(TeltevikMessageListViewItemWrapperLayout.OnSetTextListener listener) {
        mSetTextListeners.remove(listener);
    }

    /**
     * The back key reports whatever Teltevik.closeAllOpenedPopups() returns, and
     * dispatchKeyEventPreIme passes that on as handled or not.
     */
    private boolean onBack() {
        return Teltevik.closeAllOpenedPopups();
    }

}
