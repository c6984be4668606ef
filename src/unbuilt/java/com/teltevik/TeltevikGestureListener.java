/*
 * Receives gestures from the detector driven by the text widget's onTouchEvent. It either hands
 * taps to the responder or replays stored touches back to it. While recording is on, the widget
 * stores copies of events on special spans. A double tap or long press sends those copies to the
 * responder's superclass touch handling, while a confirmed single tap goes to onSingleTap instead.
 * Clearing recycles the stored copies and turns recording off.
 */
package com.teltevik;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

class TeltevikGestureListener extends GestureDetector.SimpleOnGestureListener {

    private ITeltevikGestureResponder mGestureResponder;

    private List<MotionEvent> mRecordedEvents;

    private boolean mRecordEvents = false;

    private static final String TAG = "TeltevikGestureListener";

    public TeltevikGestureListener(ITeltevikGestureResponder gestureResponder) {
        mGestureResponder = gestureResponder;
        mRecordedEvents = new ArrayList<MotionEvent>();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true keeps the detector tracking the gesture, so it can report taps, double
        // taps and long presses later.
        return true;
    }

    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "In onSingleTapUp. Action: " + e.getAction()
                + " Recording Events: " + ismRecordEvents());

        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.d(TAG, "In onSingleTapConfirmed. Action: " + e.getAction()
                + " Recording Events: " + ismRecordEvents());

        // The responder handles a confirmed tap, so the stored events are dropped rather than
        // replayed.
        mGestureResponder.onSingleTap(e);
        clearRecordedEvents();
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    public boolean onDoubleTap(MotionEvent e) {
        Log.d(TAG, "In onDoubleTap. Action: " + e.getAction()
                + " Recording Events: " + ismRecordEvents());
        playBackEventsIfRecording();
        return true;
    }

    public void onLongPress(MotionEvent e) {
        Log.d(TAG, "In onLongPress. Action: " + e.getAction()
                + " Recording Events: " + ismRecordEvents());
        playBackEventsIfRecording();
    }

    public void onShowPress(MotionEvent e) {
        Log.d(TAG, "In onShowPress. Action: " + e.getAction()
                + " Recording Events: " + ismRecordEvents());

    }

    public boolean ismRecordEvents() {
        return mRecordEvents;
    }

    public void setRecordEvents(boolean recordEvents) {
        this.mRecordEvents = recordEvents;

        // Turning recording off discards stored events; turning it on keeps them.
        if (!recordEvents) {
            clearRecordedEvents();
        }
    }

    public void recordEvent(MotionEvent ev) {

        // We use obtain to make sure we create a copy of the event and don't
        // use the original one which might be modified.

        mRecordedEvents.add(MotionEvent.obtain(ev));
    }

    private void clearRecordedEvents() {
        if (mRecordedEvents == null || mRecordedEvents.isEmpty()) {
            return;
        }

        for (MotionEvent ev : mRecordedEvents) {
            // Each stored event came from MotionEvent.obtain, so this list owns it and recycles it
            // here.
            ev.recycle();
        }

        Log.d(TAG, "Clearing recorded events..");

        mRecordedEvents.clear();
        // Clearing also ends recording, so the next ACTION_DOWN on a span starts a fresh
        // recording.
        mRecordEvents = false;
    }

    /**
     * Events replay in the order they were recorded; afterwards the list is cleared whether or not
     * recording was on.
     */
    private void playBackEventsIfRecording() {
        if (ismRecordEvents()) {
            for (MotionEvent moEvent : mRecordedEvents) {
                Log.d(TAG, "Sending event to super. Action: " + moEvent.getAction());
                mGestureResponder
                        .callSuperOnTouchEvent(moEvent);
            }
        }

        clearRecordedEvents();
    }

}
