/*
 * Tracks the dynamic image spans in one text container and wires them to it. Loading spans get a
 * response listener. On success it swaps the loading span for an image span; on error it drops it.
 * Animated GIF spans get a shared invalidate listener that re-sets the span in the text and
 * invalidates the view. Text changes, detach and layout events go to every tracked span. After a
 * load response, onRemovedFromContainer is posted to the main thread; on a text change or an
 * explicit span removal it runs at once.
 */
package com.teltevik;

import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.volley.toolbox.IResponseListener;

import java.util.HashSet;

/**
 * This class is an abstraction layer all between  the views ({@link TeltevikTextView}, {@link TeltevikEditText}) and their spans ({@link ITeltevikDynamicImageSpan}).
 * Each text view holds this class and adds {@link ITeltevikDynamicImageSpan} to it. When we add a {@link ITeltevikDynamicImageSpan} we let it this class
 * so we can do common tasks here and dont repeat ourselves on every implementation of text view/edit text.
 */
public class TeltevikDynamicImageSpansContainer {
    private static final String TAG = "TeltevikLoadingImageSpansContainer";

    /**
     * A HashSet, so a span added twice is held once; iteration order is unspecified.
     */
    private HashSet<ITeltevikDynamicImageSpan> mSpans = new HashSet<ITeltevikDynamicImageSpan>();

    ITeltevikTextContainer mTextContainer;

    /**
     * One instance is shared by every GIF span in this container. After one invalidate, later ones
     * from any span are dropped until the next onDraw.
     */
    ITeltevikDynamicImageSpan.InvalidateListener mInvalidateListener;

    public TeltevikDynamicImageSpansContainer(ITeltevikTextContainer textContainer) {
        mTextContainer = textContainer;

        mInvalidateListener = new ITeltevikDynamicImageSpan.InvalidateListener() {
            // True between a handled invalidate and the next draw.
            boolean invalidateCalledInThisDrawCycle = false;

            @Override
            public void invalidate(ITeltevikDynamicImageSpan span) {
                if (invalidateCalledInThisDrawCycle) {
                    return;
                }

                Spannable spannable = mTextContainer.getText();
                if (spannable == null) {
                    Log.w(true, TAG, "received null spannable from text container");
                    // The flag is cleared on each early exit, so a later frame can try again.
                    invalidateCalledInThisDrawCycle = false;
                    return;
                }

                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);

                // getSpanStart returns -1 when the span is not in this text. end <= 0 also rejects
                // a zero-length span at position 0.
                if(start < 0 || end <= 0) {
                    //The span doesn't exist in the editable
                    invalidateCalledInThisDrawCycle = false;
                    return;
                }

                // Removing and re-adding the span over the same range reports a span change to the
                // text. Any original flags become SPAN_EXCLUSIVE_EXCLUSIVE.
                spannable.removeSpan(span);
                spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Set before the view invalidate, so frames arriving before the redraw are
                // dropped.
                invalidateCalledInThisDrawCycle = true;
                mTextContainer.getView().invalidate();
            }

            @Override
            public void onDraw() {
                invalidateCalledInThisDrawCycle = false;
            }
        };
    }

    /**
     * Add a {@link ITeltevikDynamicImageSpan} to hold
     *
     * @param span		Span to add
     */
    public void addDynamicImageSpan(final ITeltevikDynamicImageSpan span) {
        mSpans.add(span);

        // A span answering true must be a TeltevikLoadingImageSpan, or the cast below throws
        // ClassCastException.
        if (span.isLoadingImageSpan()) {
            //registering to the response listener, when we get response we will update the text view.
            final TeltevikLoadingImageSpan loadingImageSpan = ((TeltevikLoadingImageSpan) span);
            // Registered with this container as key, so each container gets its own callback.
            loadingImageSpan.registerResponseListener(this, new IResponseListener() {
                @Override
                public void onError() {
                    // The error path posts onRemovedFromContainer and then tells the text
                    // container.
                    removeDynamicImagespan(span, false, false, false);
                    mTextContainer.onErrorLoadingImage();
                }

                @Override
                public void onSuccess() {
                    Spannable oldText = mTextContainer.getText();

                    // The result says whether the loading span was swapped in oldText.
                    boolean replaced = loadingImageSpan.replaceWithImageSpan(oldText, mTextContainer.getView().getContext(), mTextContainer.getIconInfoDisplayer(), TeltevikDynamicImageSpansContainer.this);
                    if (!replaced) {
                        // The message depends on the view: a miss in an EditText is only logged as
                        // verbose, and other cases as errors.
                        if (mTextContainer instanceof TeltevikEditTextAndTextViewCommonPart) {
                            View view = ((TeltevikEditTextAndTextViewCommonPart) mTextContainer).getView();
                            if (view instanceof TeltevikEditText) {
                                Log.v(TAG, "Span not replaced in EditText, probably because text it covered was deleted");
                            } else {
                                Log.e(true, TAG, "Span not replaced. Text container class is: " + view.getClass().getSimpleName());
                            }
                        } else {
                            Log.e(true, TAG, "Span not replaced. Text container class is: " + mTextContainer.getClass().getSimpleName());
                        }
                    }
                    Log.d(TAG, "detaching from span after replacing with image. Success: " + replaced);
                    // success and error are always opposites here and appear in the posted
                    // runnable's label.
                    removeDynamicImagespan(span, replaced, !replaced, false);
                    // By now the span has left mSpans, but its onRemovedFromContainer has not run
                    // yet, because that step was posted.
                    mTextContainer.onLoadedImageSuccessfuly();
                }
            });
        } else if (span instanceof TeltevikAnimatedGifSpan) {
            ((TeltevikAnimatedGifSpan) span).registerInvalidateListener(this, mInvalidateListener);
        }

        // Called after the listeners are registered, so a GIF span starting here already has its
        // invalidate listener.
        span.onAddedToContainer(this);
    }

    private void removeDynamicImagespan(final ITeltevikDynamicImageSpan span, final boolean success, final boolean error, boolean runSychronous) {
        // The span leaves the set at once in both modes, so later detach and layout events skip
        // it.
        mSpans.remove(span);

        if (runSychronous) {
            // Synchronous removal runs the inner step now; otherwise the posted runnable below
            // runs it later on the main thread.
            removeDynamicImageSpanInner(span, success, error);
            return;
        }

        // A new main-looper handler is made for each removal.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new NonThrowingRunnable(TAG, "removeLoadingImagespan. Success: " + success + ". Error: " + error, "") {
            @Override
            public void innerRun() {
                removeDynamicImageSpanInner(span, success, error);
            }
        });
    }

    private void removeDynamicImageSpanInner(final ITeltevikDynamicImageSpan span, final boolean success, final boolean error) {
        span.onRemovedFromContainer(this);
    }

    public void onDetachFromWindowCalled() {
        // Each GIF span stops only if at most one container still holds it.
        for (ITeltevikDynamicImageSpan span : mSpans) {
            span.onDetachedFromWindowCalled();
        }
    }

    public void onLayoutCalled() {
        for (ITeltevikDynamicImageSpan span : mSpans) {
            span.onLayoutCalled();
        }
    }

    public void onSetText(Spannable newText, Spannable oldText) {
        //If the old text contains dynamic image spans, remove them from this container.

        if (! TextUtils.isEmpty(oldText) && ! oldText.equals(newText)) {
            ITeltevikDynamicImageSpan[] spans = oldText.getSpans(0, oldText.length(), ITeltevikDynamicImageSpan.class);

            if (spans != null) {
                for (ITeltevikDynamicImageSpan span : spans) {
                    // Runs synchronously, so each old span is detached before the new text's spans
                    // are added. A span present in both texts is removed and then added back.
                    removeDynamicImagespan(span, false, false, true);
                }
            }
        }


        // Empty or null new text leaves the container with no spans from it.
        if (TextUtils.isEmpty(newText)) {
            return;
        }

        ITeltevikDynamicImageSpan[] spans = newText.getSpans(0, newText.length(), ITeltevikDynamicImageSpan.class);
        if (spans != null) {
            for (ITeltevikDynamicImageSpan span : spans) {
                addDynamicImageSpan(span);
            }
        }
    }

    public void onRemoveSpan(ITeltevikDynamicImageSpan span) {
        // Synchronous, so the span's onRemovedFromContainer has run by the time this returns.
        removeDynamicImagespan(span, false, false, true);
    }
}
