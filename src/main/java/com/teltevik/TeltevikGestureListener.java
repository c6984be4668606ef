/*
 * Gesture callbacks for a Teltevik view that can hold back touch events and later replay them.
 * TeltevikEditTextAndTextViewCommonPart turns recording on for a touch that begins on an icon span
 * and stores copies of its events here. A confirmed single tap goes to the responder's onSingleTap
 * and the copies are dropped, while a double tap or long press replays them through
 * callSuperOnTouchEvent so the view's own handling runs. The copies are recycled on each of these
 * outcomes.
 */
package com.teltevik;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

class TeltevikGestureListener extends GestureDetector.SimpleOnGestureListener
{
    private ITeltevikGestureResponder mGestureResponder;
    private List<MotionEvent> mRecordedEvents;
    private boolean mRecordEvents = false;

    private final static String TAG = "TeltevikGestureListener";

    public TeltevikGestureListener(ITeltevikGestureResponder textView)
    {
        this.mGestureResponder = textView;
        mRecordedEvents = new ArrayList<MotionEvent>();
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        Log.d(TAG, "In onSingleTapUp. Action: " + e.getAction() + " Recording Events: " + ismRecordEvents());
        return true;
    }

    /**
     * The detector calls this only once the double-tap timeout passes without a second tap; stored
     * events are cleared even when nothing was recorded.
     */
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        Log.d(TAG, "In onSingleTapConfirmed. Action: " + e.getAction() + " Recording Events: " + ismRecordEvents());
        mGestureResponder.onSingleTap(e);
        clearRecordedEvents();
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return true;
    }

    public boolean onDoubleTap(MotionEvent e)
    {
        Log.d(TAG, "In onDoubleTap. Action: " + e.getAction() + " Recording Events: " + ismRecordEvents());
        playBackEventsIfRecording();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        Log.d(TAG, "In onLongPress. Action: " + e.getAction() + " Recording Events: " + ismRecordEvents());
        playBackEventsIfRecording();
    }

    // called only when clicking and pressing, but not for example when scrolling
    @Override
    public void onShowPress(MotionEvent e)
    {
        Log.d(TAG, "In onShowPress. Action: " + e.getAction() + " Recording Events: " + ismRecordEvents());
    }

    public boolean ismRecordEvents()
    {
        return mRecordEvents;
    }

    public void setRecordEvents(boolean mRecordEvents)
    {
        this.mRecordEvents = mRecordEvents;
        if (!mRecordEvents)
        {
            clearRecordedEvents();
        }
    }

    public void recordEvent(MotionEvent event)
    {
        // Stores a copy, because the framework reuses the original after dispatch; each copy is
        // recycled in clearRecordedEvents.
        mRecordedEvents.add(MotionEvent.obtain(event));
    }

    private void clearRecordedEvents()
    {
        // recycle the previous motion events
        if (mRecordedEvents == null || mRecordedEvents.isEmpty())
        {
            return;
        }

        for (MotionEvent recordedEvent : mRecordedEvents)
        {
            recordedEvent.recycle();
        }
        Log.d(TAG, "Clearing recorded events..");
        mRecordedEvents.clear();
        // stop recording
        mRecordEvents = false;
    }

    private void playBackEventsIfRecording()
    {
        // Replays in the order recorded; the stored events are cleared afterwards whether or not
        // recording was on.
        if (ismRecordEvents())
        {
            for (MotionEvent moEvent : mRecordedEvents)
            {
                Log.d(TAG, "Sending event to super. Action: " + moEvent.getAction());
                mGestureResponder.callSuperOnTouchEvent(moEvent);
            }
        }
        clearRecordedEvents();

    }
}
