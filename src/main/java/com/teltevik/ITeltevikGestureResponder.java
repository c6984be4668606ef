/*
 * Receives single-tap events and exposes a touch call returning a boolean.
 */
package com.teltevik;

import android.view.MotionEvent;

interface ITeltevikGestureResponder
{
    void onSingleTap(MotionEvent event);

	boolean callSuperOnTouchEvent(MotionEvent event);
}
