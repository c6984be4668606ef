/*
 * Shows a GIF, decoded from raw bytes, as an image span that animates inside text. The span is its
 * drawable's callback. Frame invalidations go to every listener that a container registered under
 * its own key, and frame runnables are posted to a main-looper handler. Being added to a container
 * or a layout pass starts the animation. A detach, or losing the last container, stops it. Each
 * draw and each restart calls onDraw on the listeners so they accept the next invalidate.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.teltevik.data.Phrase;

import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;

public class TeltevikAnimatedGifSpan extends TeltevikImageSpan implements ITeltevikDynamicImageSpan, Drawable.Callback{

    private static final String TAG = "TeltevikAnimatedImageSpan";

    /**
     * The key is the container, so a container that registers again replaces its earlier listener.
     * The map's size serves as the count of containers holding this span.
     */
    private HashMap<TeltevikDynamicImageSpansContainer, ITeltevikDynamicImageSpan.InvalidateListener> mInvalidateListeners = new HashMap<TeltevikDynamicImageSpansContainer, ITeltevikDynamicImageSpan.InvalidateListener>();

    /**
     * Bound to the main looper, so the drawable's frame runnables run on the UI thread whichever
     * thread schedules them.
     */
    private Handler mHandler;

    public TeltevikAnimatedGifSpan(byte[] data, Phrase phrase, final IconData icon, ITeltevikImageSpan.IconSelectionOrigin selectionOrigin, int maxWidth, int maxHeight) {
        // The drawable is built from the bytes and handed to the superclass, so getDrawable()
        // below returns it.
        super(IconData.generateAnimatedDrawable(data), phrase, icon, selectionOrigin, maxWidth, maxHeight);
        mHandler = new Handler(Looper.getMainLooper());

        Drawable d = getDrawable();
        if (d != null) {
            // This routes the drawable's invalidate and schedule requests through the
            // Drawable.Callback methods below. With a null drawable nothing is registered and the
            // span never animates.
            d.setCallback(this);
        }
    }

    /**
     * Starts the animation if it is not already running. Should be called by UI thread.
     */
    @SuppressLint("WrongCall")
    private void startAnimation() {
        Drawable d = getDrawable();
        if (d == null) {
            Log.w(true, TAG, "Trying to start Animation, but drawable is null");
        }
        else if (d instanceof GifDrawable) {
            GifDrawable aw = ((GifDrawable) d);
            // Only a stopped animation is started, so repeated layout passes or container adds
            // don't restart it.
            if (aw.isRunning() == false) {
                //after starting again, we want to get an initial onDraw().
                //We cant give it to ourself so we give it to the invalidate listeners
                for (InvalidateListener listener : mInvalidateListeners.values()) {
                    // In the container's listener, onDraw clears the flag that drops repeat
                    // invalidates, so the first frame after starting can trigger a redraw.
                    listener.onDraw();
                }

                aw.start();
            }
        }
        else {
            Log.w(true, TAG, "Animation drawable is not GifDrawable");
        }
    }

    /**
     * Should be called if the user leaves the activity to save power. Should be called by UI thread.
     */
    private void stopAnimation() {
        Drawable d = getDrawable();
        if (d == null) {
            Log.w(true, TAG, "Trying to stop Animation, but drawable is null");
        }
        else if (d instanceof GifDrawable) {
            GifDrawable aw = ((GifDrawable) d);
            // Stopping an already stopped animation is skipped.
            if (aw.isRunning()) {
                aw.stop();
            }
        }
        else {
            Log.w(true, TAG, "Animation drawable is not GifDrawable");
        }
    }

    /************************************************** ITeltevikDynamicImageSpan ************************************************/

    public void registerInvalidateListener(TeltevikDynamicImageSpansContainer key, InvalidateListener invalidateListener) {
        Log.d(TAG, "Registering invalidate listener");
        // put replaces any listener already stored for this container.
        mInvalidateListeners.put(key, invalidateListener);
    }

    public void unregisterInvalidateListener(TeltevikDynamicImageSpansContainer key) {
        Log.d(TAG, "Un-Registering invalidate listener. Before remove: " + mInvalidateListeners.size());
        InvalidateListener removed = mInvalidateListeners.remove(key);
        Log.d(TAG, "After remove: " + mInvalidateListeners.size() + ". Removed: " + (removed != null));
    }

    @Override
    public void onDetachedFromWindowCalled() {
        //only stop animation if no more than one container still holds this span
        if (mInvalidateListeners.size() > 1) {
            return;
        }

        stopAnimation();
    }

    @Override
    public void onLayoutCalled() {
        // Restarts an animation that a detach stopped, once the view is laid out again.
        startAnimation();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        for (InvalidateListener listener : mInvalidateListeners.values()) {
            // Every registered container is told, whichever drawable asked. The span itself is
            // passed so the listener can find its range in the text.
            listener.invalidate(this);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // Passing `who` as the token lets unscheduleDrawable remove exactly the runnables posted
        // for this drawable. `when` is on the uptime clock that Handler.postAtTime expects.
        mHandler.postAtTime(what, who, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        mHandler.removeCallbacks(what, who);
    }

    @Override
    public void onAddedToContainer(TeltevikDynamicImageSpansContainer container) {
        startAnimation();
    }

    @Override
    public void onRemovedFromContainer(TeltevikDynamicImageSpansContainer container) {
        // Unregistering first makes the size check below count only the remaining containers.
        unregisterInvalidateListener(container);

        // With no container left, the greater-than-one check in onDetachedFromWindowCalled passes
        // and the animation stops.
        if (mInvalidateListeners.size() < 1) {
            onDetachedFromWindowCalled();
        }
    }

    @SuppressLint("WrongCall")
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);

        //notify listeners on redraw
        for (InvalidateListener listener : mInvalidateListeners.values()) {
            // After each draw the listeners reset their throttle, so the drawable's next frame
            // invalidate goes through.
            listener.onDraw();
        }
    }
}
