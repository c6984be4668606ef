/*
 * Couples a Teltevik edit text or text view to icon handling: it decodes text into icon spans,
 * encodes icons back to phrase text for cut and copy, and routes touches, back presses and
 * selection calls to the view's super implementations. The constructor wraps the view in a gesture
 * detector and installs one text watcher, of the edit-text or text-view kind depending on the
 * view's class. That watcher is added and removed only through two flag-guarded helpers that keep
 * at most one copy registered, and setting text, cut and copy remove it before rewriting the text
 * and add it back afterwards. Touches on suggestion or icon-info spans go to
 * TeltevikGestureListener, which records them and either answers a single tap or replays them to
 * the view. Layout helpers map touches to text offsets and offsets to view points for placing
 * popups.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikBackendClient;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.quick.action.QuickAction;
import android.support.v4.view.GestureDetectorCompat;

/**
 * Shared behaviour for TeltevikEditText and TeltevikTextView. The view must implement
 * ITeltevikGestureResponder and ITeltevikTextEditor, or the casts here throw.
 */
class TeltevikEditTextAndTextViewCommonPart
{
    /**
     * Shared with mGestureDetector; its recording flag is read and set by onTouchEvent.
     */
    private TeltevikGestureListener mGestureListener;
    private GestureDetectorCompat mGestureDetector;
    /**
     * The last popup this view created; it is dismissed if still showing before a new one replaces
     * it.
     */
    private QuickAction mQuickAction;
    private ITeltevikTextWatcher mTextWatcher;
    /**
     * Whether mTextWatcher is currently registered; starting at false lets the constructor's
     * addTheTeltevikTextWatcher register it.
     */
    private boolean mTextWatcherEnabled = false;
    private TextView mTextView;
    private boolean mIsEditText;

    private final static String TAG = "TeltevikEditTextAndTextViewCommonPart";

    public TeltevikEditTextAndTextViewCommonPart(TextView textView)
    {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        this.mTextView = textView;
        // Decides both whether an analytics session is reported and which watcher type is built.
        mIsEditText = mTextView instanceof TeltevikEditText;
        if (mIsEditText) {
            AnalyticsReporter.reportNewSession();
        }

        mGestureListener = new TeltevikGestureListener((ITeltevikGestureResponder) mTextView);
        mGestureDetector = new GestureDetectorCompat(mTextView.getContext(), mGestureListener);

        if (mIsEditText)
        {
            mTextWatcher = new TeltevikEditTextTextWatcher((TeltevikEditText) mTextView);
        } else
        {
            mTextWatcher = new TeltevikTextViewTextWatcher(mTextView.getContext(), (TeltevikTextView) mTextView);
        }
        // Registers the watcher at construction so edits are watched from the start.
        addTheTeltevikTextWatcher();
    }

    /**
     * Handles cut, copy and paste itself; any other menu id goes straight to the view's super
     * implementation.
     */
    @SuppressLint("NewApi")
    boolean onTextContextMenuItem(int id)
    {
        boolean result;

        final int ID_CUT = android.R.id.cut;
        final int ID_COPY = android.R.id.copy;
        final int ID_PASTE = android.R.id.paste;

        // When the view is not focused the whole text is used and selStart and selEnd stay 0; for
        // example, an unfocused view holding 12 characters gives min 0 and max 12, and a copy then
        // restores the selection to 0,0.
        int min = 0;
        int max = mTextView.getText().length();

        int selStart = 0, selEnd = 0;
        if (mTextView.isFocused())
        {
            selStart = mTextView.getSelectionStart();
            selEnd = mTextView.getSelectionEnd();

            // Orders the ends, because a selection can run backward, and clamps at 0 in case a
            // selection end is -1; for example, selStart 8 and selEnd 3 give min 3 and max 8.
            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }

        switch (id)
        {
            case ID_CUT:
                return copyOrCut(id, min, max, selStart, selEnd, false);
            case ID_COPY:
                return copyOrCut(id, min, max, selStart, selEnd, true);

            case ID_PASTE:
                // The platform inserts the clipboard text first, then the whole text is decoded so
                // pasted phrases become icon spans; the watcher stays registered during this
                // decode.
                result = ((ITeltevikTextEditor) mTextView).callSuperOnTextContextMenuItem(id);
                ITeltevikDataParser parser = TeltevikPhraseReplacementData.getDataParser();
                // A view that is both a suggestion displayer and an icon info displayer takes the
                // suggestion branch.
                if (mTextView instanceof ISuggestionDisplayer)
                {
                    TeltevikIconConverter.decodeMessage(mTextView.getContext(), (Editable) mTextView.getText(), (ISuggestionDisplayer) mTextView, null, parser, false);
                } else if (mTextView instanceof IIconInfoDisplayer)
                {
                    TeltevikIconConverter.decodeMessage(mTextView.getContext(), (Editable) mTextView.getText(), null, (IIconInfoDisplayer) mTextView, parser, false);
                } else
                {
                    Log.e(true, TAG, "mTextView is not a suggestion diplayer and not icon info displayer");
                }
                return result;
            default:
                return ((ITeltevikTextEditor) mTextView).callSuperOnTextContextMenuItem(id);
        }
    }

    @SuppressLint("NewApi")
    boolean dispatchKeyEventPreIme(KeyEvent event)
    {

        Log.d(TAG, "In dispatch key event pre ime. Key is: " + event.getAction());

        // Back closes Teltevik popups before the IME sees it. On API 5+ the press is tracked on
        // down and acted on only for an up that was tracked and not canceled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            {
                if (Utils.isAndroidVersionAtLeast(5))
                {
                    mTextView.getKeyDispatcherState().startTracking(event, this);
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP)
            {
                if (!Utils.isAndroidVersionAtLeast(5))
                {
                    return onBack();
                }

                mTextView.getKeyDispatcherState().handleUpEvent(event);
                if (event.isTracking() && !event.isCanceled())
                {
                    return onBack();
                }
            }
        }
        // Other keys, and back events not handled above, fall through to the view's super
        // implementation.
        return ((ITeltevikTextEditor) mTextView).callSuperDispatchKeyEventPreIme(event);
    }

    boolean onTouchEvent(MotionEvent event)
    {
        Log.d(TAG, "in on touch event: " + event.getAction());
        // The detector sees every event first, so gesture callbacks still fire for events consumed
        // below.
        mGestureDetector.onTouchEvent(event);

        int pos = getPositionOfTouchEventInText(event);
        // A result of -1 means the touch lies beyond the end of its line; the span check is
        // skipped and the recording state is left as it is.
        if (pos != -1)
        {
            // A zero-length range at pos returns the spans that touch that offset.
            TeltevikSuggestionSpan[] suggestions = ((Editable) mTextView.getText()).getSpans(pos, pos, TeltevikSuggestionSpan.class);
            TeltevikIconInfoSpan[] infos = ((Editable) mTextView.getText()).getSpans(pos, pos, TeltevikIconInfoSpan.class);
            // events on an icon are consumed and recorded, so they can be played back later if needed
            if (suggestions.length != 0 || infos.length != 0)
            {
                if (mGestureListener.ismRecordEvents())
                {
                    mGestureListener.recordEvent(event);
                }
                // A down on an icon starts a new recording, and later events of the same touch are
                // stored by the check above; for example, DOWN then UP on an icon are both stored,
                // and onSingleTapConfirmed later passes the tap to the view and drops them.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !mGestureListener.ismRecordEvents())
                {

                    mGestureListener.setRecordEvents(true);
                    mGestureListener.recordEvent(event);
                }
                switch (event.getAction())
                {
                    default:
                        return true;
                }
            } else
            {
                // reset the events if not on the emoticon
                mGestureListener.setRecordEvents(false);
            }
        }
        // Touches off icon spans, or past the end of a line, get the view's normal handling.
        return ((ITeltevikTextEditor) mTextView).callSuperOnTouchEvent(event);
    }

    /**
     * Returns the text offset under the touch, or -1 when the touch is more than MAXIMUM_X_OFFSET
     * pixels past the width of that line's text.
     */
    @SuppressLint("NewApi")
    int getPositionOfTouchEventInText(MotionEvent event)
    {

        final int MAXIMUM_X_OFFSET = 25;

        Log.d(TAG, "event x: " + event.getX() + " y: " + event.getY());
        Utils.isAndroidVersionAtLeast(14);
        int x = (int) event.getX();
        int y = (int) event.getY();
        // View coordinates become layout coordinates by removing padding and adding scroll; for
        // example, a touch at x 100 with left padding 16 and no scroll gives 84.
        x -= mTextView.getTotalPaddingLeft();

        y -= mTextView.getTotalPaddingTop();

        x += mTextView.getScrollX();

        y += mTextView.getScrollY();

        Layout layout = mTextView.getLayout();
        int line = layout.getLineForVertical(y);
        // The offset is taken from the unmirrored x; the right-to-left flip below only changes the
        // range check.
        int off = layout.getOffsetForHorizontal(line, x);
        int paragraphDirection = layout.getParagraphDirection(line);
        int maxLineRight = (int) layout.getLineWidth(line);
        if (paragraphDirection == Layout.DIR_LEFT_TO_RIGHT)
        {

        } else if (paragraphDirection == Layout.DIR_RIGHT_TO_LEFT)
        {
            Rect bounds = new Rect();
            layout.getLineBounds(line, bounds);
            // In right-to-left lines x is measured from the right edge, so it compares with the
            // line width as in left-to-right lines; for example, bounds width 300 and x 280 give
            // 20.
            x = bounds.width() - x;
            Log.d(TAG, "line bounds: " + bounds.toString());
            Log.d(TAG, "new X: " + x);
        }

        // For example, with a line width of 200, x 220 passes because the limit is 225, while x
        // 230 returns -1.
        if (x <= maxLineRight + MAXIMUM_X_OFFSET)
        {
            return off;
        }
        return -1;
    }

    /**
     * Returns the point at a text offset, or null while the view has no layout yet.
     */
    Point getPointOfPositionInText(int position, boolean fromTop)
    {
        Point point;
        float y;
        int xOffset = mTextView.getTotalPaddingLeft();
        int yOffset = mTextView.getTotalPaddingTop();

        Layout layout = mTextView.getLayout();
        if (layout == null)
            return null;

        int line = layout.getLineForOffset(position);
        int baseline = layout.getLineBaseline(line);
        float x = layout.getPrimaryHorizontal(position);

        // The layout values are relative to the text, so add the padding and subtract the scroll
        // to get a point relative to the visible part of the view
        x += xOffset;
        x -= mTextView.getScrollX();
        y = baseline;
        y += yOffset;
        y -= mTextView.getScrollY();

        // Adding the ascent, which is negative, moves y from the baseline to the top of the line;
        // for example, baseline 40 plus top padding 10 and ascent -30 give 20. Otherwise y becomes
        // the distance from the view's bottom to the baseline, so a view height of 200 gives 150.
        if (fromTop)
        {
            int ascent = layout.getLineAscent(line);
            y += ascent;
        } else
        {
            int height = mTextView.getHeight();
            y = height - y;
        }
        point = new Point(Math.round(x), Math.round(y));
        return point;
    }

    /**
     * Replaces the selected range in place with its encoded text, selects it and lets the platform
     * cut or copy that selection, so the clipboard receives phrase text instead of icons.
     */
    private boolean copyOrCut(int id, int min, int max, int selStart, int selEnd, boolean copy)
    {

        boolean result;
        Log.v(TAG, "copy or cut. id: " + id + " min: " + min + " max: " + max + " selStart: " + selStart + " selEnd: " + selEnd + " copy: " + copy);
        // Snapshot of the text and its spans before the rewrite, used to put the text back after a
        // copy.
        Editable originalText = Editable.Factory.getInstance().newEditable(mTextView.getText());
        // keep the watcher from reacting to the temporary encoding of the selected text
        removeTheTeltevikTextWatcher();
        Editable editable = (Editable) mTextView.getText();
        // Word marker spans in the range are dropped before encoding; after a cut they stay
        // dropped.
        TeltevikWordMarkerSpan[] spans = editable.getSpans(min, max, TeltevikWordMarkerSpan.class);
        if (spans != null && spans.length > 0)
        {
            for (TeltevikWordMarkerSpan span : spans)
            {
                editable.removeSpan(span);
            }
        }

        String encodedSubSequence = TeltevikIconConverter.encodeMessage((Spannable) editable.subSequence(min, max));
        CharSequence charSequenceAfter = editable.subSequence(max, editable.length());
        // Cuts from min to the end and rebuilds the text as encoded selection plus the old tail;
        // for example, length 10, selection 3..5 and an encoded length of 7 give length 12 and a
        // new selection of 3..10.
        editable.delete(min, editable.length());
        editable.append(encodedSubSequence);
        editable.append(charSequenceAfter);
        setSelection(min, min + encodedSubSequence.length());
        // on copy the original text is restored afterwards, so the watcher is added back only then
        if (!copy)
        {
            addTheTeltevikTextWatcher();
        }
        // For a cut the watcher is already back, so it sees the platform delete the encoded text.
        result = ((ITeltevikTextEditor) mTextView).callSuperOnTextContextMenuItem(id);
        if (copy)
        {
            mTextView.setText(originalText);
            setSelection(selStart, selEnd);
            addTheTeltevikTextWatcher();
        }
        return result;
    }

    /**
     * Returns whether any popup was closed, so a back press is consumed only when something
     * closed.
     */
    private boolean onBack()
    {
        return Teltevik.closeAllOpenedPopups();
    }

    void onSetText(Editable text)
    {
        // Empty text returns before decoding and before the server sync request.
        if (text.length() == 0)
        {
            return;
        }
        // Removed so the watcher does not react to the span edits made by decoding.
        removeTheTeltevikTextWatcher();
        ITeltevikDataParser parser = TeltevikPhraseReplacementData.getDataParser();
        if (mTextView instanceof ISuggestionDisplayer)
        {
            TeltevikIconConverter.decodeMessage(mTextView.getContext(), text, (ISuggestionDisplayer) mTextView, null, parser, false);
        } else if (mTextView instanceof IIconInfoDisplayer)
        {
            TeltevikIconConverter.decodeMessage(mTextView.getContext(), text, null, (IIconInfoDisplayer) mTextView, parser, false);
        } else
        {
            Log.e(true, TAG, "mTextView is not a suggestion diplayer and not icon info displayer");
        }
        addTheTeltevikTextWatcher();
        // Sync with the server if necessary
        TeltevikBackendClient.requestSyncWithServerIfNecessary();
    }

    /**
     * Only stop is clamped to the text length; for example, length 5 with (2, 9) selects 2..5.
     */
    public void setSelection(int start, int stop)
    {
        if (stop > mTextView.getText().length())
        {
            stop = mTextView.getText().length();
        }
        ((ITeltevikTextEditor) mTextView).callSuperSetSelection(start, stop);
    }

    /**
     * For example, length 5 with index 7 puts the cursor at 5.
     */
    public void setSelection(int index)
    {
        if (index > mTextView.getText().length())
        {
            index = mTextView.getText().length();
        }
        ((ITeltevikTextEditor) mTextView).callSuperSetSelection(index);
    }

    public void selectAll()
    {
        ((ITeltevikTextEditor) mTextView).callSuperSelectAll();
    }

    public void extendSelection(int index)
    {
        // Clamps the absolute index so it stays within the text. Example: length 10, index 12
        // gives index 10.
        if (index > mTextView.getText().length())
        {
            index = mTextView.getText().length();
        }
        ((ITeltevikTextEditor) mTextView).callSuperExtendSelection(index);
    }

    /**
     * Returns two points: the horizontal midpoint of start and end at the top of start's line, and
     * the midpoint at end's distance from the view bottom; for example, start x 40 and end x 100
     * give x 70. Returns null when no layout exists.
     */
    Point[] calculateCenterPointsForAboveAndBelowLine(int start, int end)
    {
        Point startPointForAboveLine = getPointOfPositionInText(start, true);
        Point endPointForAboveLine = getPointOfPositionInText(end, true);
        if (startPointForAboveLine == null || endPointForAboveLine == null)
        {
            return null;
        }
        Point centerPointForAboveLine = new Point((startPointForAboveLine.x + endPointForAboveLine.x) / 2, startPointForAboveLine.y);
        Point startPointForBelowLine = getPointOfPositionInText(start, false);
        Point endPointForBelowLine = getPointOfPositionInText(end, false);
        if (startPointForAboveLine == null || endPointForBelowLine == null)
        {
            return null;
        }
        Point centerPointForBelowLine = new Point((startPointForBelowLine.x + endPointForBelowLine.x) / 2, endPointForBelowLine.y);

        Log.v(TAG, "start pos: " + start + "end pos: " + end);
        Log.v(TAG, "center point for above line: " + centerPointForAboveLine.x + " " + centerPointForAboveLine.y);
        Log.v(TAG, "center point for below line: " + centerPointForBelowLine.x + " " + centerPointForBelowLine.y);
        return new Point[] { centerPointForAboveLine, centerPointForBelowLine };
    }

    QuickAction createAndSetNewQuickAction(View anchor, ITeltevikDataParser dataParser, boolean showCredits)
    {
        // make sure that only one popup window is active at every time.
        if (mQuickAction != null && mQuickAction.isShowing())
        {
            mQuickAction.dismiss();
        }
        // The new popup is stored so the next call can dismiss it; showing it is left to the
        // caller.
        mQuickAction = new QuickAction(mTextView.getContext(), anchor, dataParser, showCredits);
        return mQuickAction;
    }

    /**
     * The flag stops a second removal; the watcher is returned whether or not it was registered.
     */
    ITeltevikTextWatcher removeTheTeltevikTextWatcher()
    {
        if (mTextWatcherEnabled)
        {
            ((ITeltevikTextEditor) mTextView).callSuperRemoveTextChangedListener(mTextWatcher);
            mTextWatcherEnabled = false;
        }
        return mTextWatcher;
    }

    /**
     * The flag stops a second registration, so the same watcher is never added twice.
     */
    ITeltevikTextWatcher addTheTeltevikTextWatcher()
    {
        if (!mTextWatcherEnabled)
        {
            ((ITeltevikTextEditor) mTextView).callSuperAddTextChangedListener(mTextWatcher);
            mTextWatcherEnabled = true;
        }
        return mTextWatcher;
    }

    void removeTextChangedListener(TextWatcher watcher)
    {
        // Teltevik watchers are routed to the guarded helpers, which register the single own
        // watcher no matter which instance was passed.
        if (watcher instanceof ITeltevikTextWatcher)
        {
            // Remove the single Teltevik text watcher instead of the given one
            Log.e(true, TAG, "Removing the Teltevik text watcher not through calling removeTheTeltevikTextWatcher() which makes sure that there is a max of only one such watcher at each time");
            removeTheTeltevikTextWatcher();
        } else
        {
            ((ITeltevikTextEditor) mTextView).callSuperRemoveTextChangedListener(watcher);
        }
    }

    void addTextChangedListener(TextWatcher watcher)
    {
        if (watcher instanceof ITeltevikTextWatcher)
        {
            // Add the single Teltevik text watcher instead of the given one
            Log.e(true, TAG, "Adding the Teltevik text watcher not through calling addTheTeltevikTextWatcher() which makes sure that there is a max of only one such watcher at each time");
            addTheTeltevikTextWatcher();
        } else
        {
            ((ITeltevikTextEditor) mTextView).callSuperAddTextChangedListener(watcher);
        }
    }
}
