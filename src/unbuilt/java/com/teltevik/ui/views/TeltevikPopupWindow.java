/*
 * Shows a transparent, non-focusable popup at a rectangle a subclass computes from an anchor view,
 * and closes it on an outside tap, a timeout, landscape orientation or a global request. show()
 * keeps the anchor in a weak reference, listens to the anchor's layout passes, adds the popup to a
 * static list of open popups and may start an auto-dismiss timer. onGlobalLayout then keeps the
 * popup positioned on the anchor. Touches pass through one composite interceptor that fans out to
 * a list, whose first entry drives the timers and outside taps. Timer tasks post back to the UI
 * thread, and dismiss() does its cleanup once under syncObject before reporting the popup state to
 * analytics.
 */
package com.teltevik.ui.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.quick.action.ContextualPopupCreationContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class TeltevikPopupWindow extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener{
    private static final String TAG = "TeltevikPopupWindow";

    /**
     * show adds a popup after it is displayed and dismiss removes it; the static helpers iterate
     * over copies.
     */
    private static final List<TeltevikPopupWindow> openPopups = new ArrayList<TeltevikPopupWindow>();
    /**
     * Serializes show, onGlobalLayout and the cleanup in dismiss; monitors are reentrant, so
     * onGlobalLayout can call dismiss while holding this lock.
     */
    private final Object syncObject;
    protected ContextualPopupCreationContext creationContext;
    protected final Context context;
    protected final LayoutInflater layoutInflater;
    /**
     * Set by show, so dismiss and onGlobalLayout expect show to have run first; get() returns null
     * once the anchor is collected or dismiss clears it.
     */
    protected WeakReference<View> anchorRef;
    private final List<View.OnTouchListener> touchInterceptors;
    private Timer touchOutsideDismissalTimer;
    private Timer autoDismissalTimer;
    /**
     * Set once, under syncObject, by dismiss; after that dismiss, onGlobalLayout and
     * tryCancelDismissal do nothing.
     */
    private boolean dismissed;
    private final PopupTimingOptions timingOptions;

    protected TeltevikPopupWindow(Context context, ContextualPopupCreationContext creationContext, boolean matchParentWidth,
                                 PopupTimingOptions timingOptions) {
        super(context);
        this.creationContext = creationContext;
        this.context = context;
        this.timingOptions = timingOptions;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.syncObject = new Object();
        this.touchInterceptors = new ArrayList<View.OnTouchListener>();
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // show later replaces this width and height with the computed bounds.
        setWidth(matchParentWidth ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setTouchable(true);
        setFocusable(false);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        setOutsideTouchable(true);
        // dispatch touches to every registered interceptor
        super.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retProcessed = false;
                for(View.OnTouchListener onTouchListener : touchInterceptors) {
                    retProcessed |= onTouchListener.onTouch(v, event);
                }
                return retProcessed;
            }
        });
        addTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A press cancels the countdown and the matching up or cancel starts a
                            // fresh full delay, so with the 60000 ms default a touch released 50 s
                            // after showing moves dismissal to 110 s.
                            if(timingOptions.autoDismiss && timingOptions.extendAutoDismissOnTouch) {
                                Timer autoDismissalTimer = TeltevikPopupWindow.this.autoDismissalTimer;
                                TeltevikPopupWindow.this.autoDismissalTimer = null;
                                if(autoDismissalTimer != null) {
                                    autoDismissalTimer.cancel();
                                }
                            }
                            return false;
                        case MotionEvent.ACTION_OUTSIDE:
                            // Delayed mode dismisses after touchOutsideDismissalDelay unless
                            // tryCancelDismissal cancels the timer first; otherwise the exit
                            // method is recorded and the popup closes at once.
                            if (timingOptions.delayTouchOutsideDismissal) {
                                TeltevikPopupWindow.this.touchOutsideDismissalTimer = new Timer();
                                TeltevikPopupWindow.this.touchOutsideDismissalTimer.schedule(new DismissPopupTask(TeltevikPopupWindow.this), timingOptions.touchOutsideDismissalDelay);
                                return true;
                            } else {
                                TeltevikPopupWindow.this.updatePopupStateBeforeClosing("tap-outside-popup");
                                dismiss();
                                return true;
                            }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if(timingOptions.autoDismiss && timingOptions.extendAutoDismissOnTouch) {
                                scheduleAutoDismissalTimer();
                            }
                            return false;
                        default:
                            return false;
                    }
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onTouch", ex);
                }
                return false;
            }
        });
    }

    private void updatePopupStateBeforeClosing() {
        updatePopupStateBeforeClosing("popup-closed");
    }

    /**
     * Writes into the state holder that dismiss hands to AnalyticsReporter; this method always
     * sets nextScreen to "popup-closed", and only the exit method varies.
     */
    private void updatePopupStateBeforeClosing(String exitMethodDescription) {
        creationContext.popupStateHolder.exitMethod = exitMethodDescription;
        creationContext.popupStateHolder.nextScreen = "popup-closed";
    }

    private void scheduleAutoDismissalTimer() {
        autoDismissalTimer = new Timer();
        autoDismissalTimer.schedule(new DismissPopupTask(this), timingOptions.autoDismissalDelay);
    }

    public void addTouchInterceptor(@NonNull View.OnTouchListener onTouchListener) {
        this.touchInterceptors.add(onTouchListener);
    }

    @Override
    public void setTouchInterceptor(View.OnTouchListener onTouchListener) {
        addTouchInterceptor(onTouchListener);
    }

    @SuppressLint("NewApi")
    @Override
    public void dismiss() {
        // Only the first call passes the dismissed check, cancels both timers, leaves openPopups
        // and detaches the layout listener; removeOnGlobalLayoutListener needs Jelly Bean.
        synchronized (syncObject) {
            if(dismissed) {
                return;
            }
            // indicate that the popup has been dismissed.
            dismissed = true;
            if(touchOutsideDismissalTimer != null) {
                touchOutsideDismissalTimer.cancel();
            }
            touchOutsideDismissalTimer = null;
            if(autoDismissalTimer != null) {
                autoDismissalTimer.cancel();
            }
            autoDismissalTimer = null;
            // remove from the global list of open popups
            openPopups.remove(this);
            View anchor = anchorRef.get();
            // clear popup reference to anchor
            anchorRef.clear();
            if(anchor != null && Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                // remove global layout listener from anchor
                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
        // Runs outside the lock, and exceptions from analytics or the platform dismiss are logged,
        // not rethrown.
        try {
            AnalyticsReporter.reportScreenEvent(creationContext.popupStateHolder);
            super.dismiss();

        } catch (Exception e) {
            Log.w(true, TAG, "caught Exception while dismissing popup", e);
        }
    }

    public void tryCancelDismissal() {
        // Cancels only the outside-tap timer, not the auto-dismiss one; the field keeps the
        // cancelled Timer, and cancelling it again in dismiss has no effect.
        if(timingOptions.delayTouchOutsideDismissal && !dismissed) {
            Timer activeTimer = touchOutsideDismissalTimer;
            if(activeTimer != null) {
                activeTimer.cancel();      
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onGlobalLayout() {
        synchronized (syncObject) {
            if(dismissed) {
                return;
            }
            // Landscape closes the popup as "orientation-changed"; any other orientation
            // recomputes the bounds on every layout pass so the popup follows the anchor.
            if(TeltevikStatics.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                updatePopupStateBeforeClosing("orientation-changed");
                this.dismiss();
            } else {
                Rect bounds = calculateTargetBounds(anchorRef.get());
                try {
                    if(isShowing()) {
                        update(bounds.left, bounds.top, bounds.width(), bounds.height(), true);
                    }
                } catch (IllegalArgumentException ex) {
                    // Detaches the listener so later layout passes stop retrying update; the popup
                    // stays in openPopups until dismissed.
                    Log.e(true, TAG, "Caught popup not attached to window error when updating popup", ex);
                    try {
                        if(Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                            View anchor = anchorRef.get();
                            if(anchor != null) {
                                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    } catch(Throwable t) {}
                }
            }
        }
    }

    /**
     * Returns left and top as the popup's position and width and height as its size. From show the
     * anchor is non-null, but from onGlobalLayout it comes from the weak reference and can be
     * null.
     */
    abstract protected Rect calculateTargetBounds(View anchor);

    public static boolean dismissAllOpenPopups() {
        boolean retClosedSomething = false;
        // Iterates over a copy because dismiss removes entries from openPopups; popups that are
        // not showing remain listed.
        for (TeltevikPopupWindow popup : new HashSet<TeltevikPopupWindow>(openPopups)) {
            if(popup.isShowing()) {
                retClosedSomething = true;
                popup.dismiss();
            }
        }
        return retClosedSomething;
    }

    public static void cancelAutoDismissOfAllOpenQuickActions() {
        for (TeltevikPopupWindow popup : new HashSet<TeltevikPopupWindow>(openPopups)) {
            popup.tryCancelDismissal();
        }
    }

    @SuppressLint("NewApi")
    public void show(View anchor) {
        synchronized (this.syncObject) {
            anchorRef = new WeakReference<View>(anchor);
            // Registered before showing; on BadTokenException it is removed again, and the popup
            // is neither listed nor timed.
            anchor.getViewTreeObserver().addOnGlobalLayoutListener(this);
            Rect bounds = calculateTargetBounds(anchor);
            setHeight(bounds.height());
            setWidth(bounds.width());
            try {
                super.showAtLocation(anchor, Gravity.TOP | Gravity.START, bounds.left, bounds.top);
                creationContext.startTimeUserInPopup = System.currentTimeMillis();
                openPopups.add(this);
                if (timingOptions.autoDismiss) {
                    scheduleAutoDismissalTimer();
                }
            } catch (WindowManager.BadTokenException ex) {
                Log.e(true, TAG, "Caught bad token Exception while trying to show popup", ex);
                try {
                    if(Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                        anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                } catch(Throwable t) {}
            }
        }
    }

    private class DismissPopupTask extends TimerTask {
        private final TeltevikPopupWindow mPopupToDismiss;

        public DismissPopupTask(TeltevikPopupWindow popupToDismiss) {
            this.mPopupToDismiss = popupToDismiss;
        }

        @Override
        public void run(){
            ((Activity)this.mPopupToDismiss.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePopupStateBeforeClosing("popup-closed-timeout");
                    mPopupToDismiss.dismiss();
                }
            });
        }
    }

    protected static class PopupTimingOptions {
        /**
         * Milliseconds, as passed to Timer.schedule: 400 for a delayed outside-tap dismissal and
         * 60000 for auto-dismiss.
         */
        static final private int DefaultTouchOutsideDismissalDelay = 400;
        static final private int DefaultAutoDismissalDelay = 60000;

        public final boolean delayTouchOutsideDismissal;
        public final int touchOutsideDismissalDelay;
        public final boolean autoDismiss;
        public final int autoDismissalDelay;
        public final boolean extendAutoDismissOnTouch;

        public PopupTimingOptions() {
            // Enables delayed outside-tap dismissal, auto-dismiss and touch extension, each with
            // the default delays.
            this(true, true, true);
        }

        public PopupTimingOptions(boolean delayTouchOutsideDismissal, boolean autoDismiss, boolean extendAutoDismissOnTouch) {
            this(delayTouchOutsideDismissal, DefaultTouchOutsideDismissalDelay, autoDismiss, DefaultAutoDismissalDelay, extendAutoDismissOnTouch);
        }

        public PopupTimingOptions(boolean delayTouchOutsideDismissal, int touchOutsideDismissalDelay, boolean autoDismiss, int autoDismissalDelay, boolean extendAutoDismissOnTouch) {
            this.delayTouchOutsideDismissal = delayTouchOutsideDismissal;
            this.touchOutsideDismissalDelay = touchOutsideDismissalDelay;
            this.autoDismiss = autoDismiss;
            this.autoDismissalDelay = autoDismissalDelay;
            this.extendAutoDismissOnTouch = extendAutoDismissOnTouch;
        }
    }
}
