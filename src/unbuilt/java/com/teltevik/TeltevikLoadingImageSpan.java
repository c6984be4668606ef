/*
 * A ReplacementSpan that draws the phrase's replaced text as a placeholder while the icon image
 * loads through an ImageLoader, and can later be swapped for the real image span. setImageUrl
 * stores the URL and loader. Loading starts when the span is added to a container or when a layout
 * happens, and the loaded payload is kept in mData. Each container registers an IResponseListener
 * keyed by itself, and every registered listener is told of success or failure.
 * replaceWithImageSpan then builds the final span from mData, and detaching cancels the request
 * only once no listener remains.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.teltevik.ITeltevikImageSpan.ImageSpanMetadata;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.data.TeltevikNetworkStateChecker;
import com.teltevik.data.TeltevikNetworkStateChecker.TeltevikNetworkSateCheckCallback;
import com.teltevik.data.Phrase;
import com.teltevik.volley.VolleyError;
import com.teltevik.volley.toolbox.IResponseListener;
import com.teltevik.volley.toolbox.ImageLoader;
import com.teltevik.volley.toolbox.ImageLoader.ImageContainer;
import com.teltevik.volley.toolbox.ImageLoader.ImageListener;

import java.util.HashMap;

/**
 * Shows the text of the phrase while the icon image is being loaded,
 * and can then be replaced with the actual image span.
 *
 */
public class TeltevikLoadingImageSpan extends ReplacementSpan implements
		ITeltevikDynamicImageSpan {

	protected static final String TAG = "TeltevikLoadingImageSpan";
	private Phrase mPhrase;
	private IconData mIcon;
	private ITeltevikImageSpan.ImageSpanMetadata mImageSpanMetadata;

	private int mMaxWidth;
	private int mMaxHeight;

	private String mUrl;
	private ImageLoader mImageLoader;

	/**
	 * Keyed by container, so a container that registers again replaces its earlier listener. Its
	 * size decides whether detaching may cancel the request.
	 */
	private HashMap<TeltevikDynamicImageSpansContainer, IResponseListener> mRequestListeners = new HashMap<TeltevikDynamicImageSpansContainer, IResponseListener>();

	/**
	 * Handler on the main looper. It defers immediate layout-pass responses and the detach
	 * clean-up; the constructor always replaces the null initial value.
	 */
	private Handler mHandler = null;

	private int mMaxWidthForCache;

	private int mMaxHeightForCache;

	/**
	 * The current request. Its request URL is compared with mUrl so repeated load calls for the
	 * same image do not start new requests.
	 */
	private ImageContainer mImageContainer;

	/**
	 * Set on the first registration and never cleared; it is only reported in the log when a load
	 * finishes with no listeners.
	 */
	private boolean mListenerRegistered = false;

	/**
	 * Off-screen TextView that is drawn in place of the icon. prepView measures and lays it out
	 * before every size query and draw.
	 */
	protected View textView;
	
	/**
	 * Loaded payload passed to IconData.createImageSpan: a byte array for animated icons,
	 * otherwise the raw data when present, else the bitmap.
	 */
	protected Object mData;

	public TeltevikLoadingImageSpan(int maxWidth, int maxHeight, Context ctx, Phrase phrase,
			IconData icon, ImageSpanMetadata imageSpanMetadata, float textSizeRawPixels) {
		super();

		mHandler = new Handler(Looper.getMainLooper());
		// The TextView is never attached to a window; it exists only to measure and render the
		// placeholder text.
		final TextView inner = new TextView(ctx);
		inner.setText(phrase.getPartToReplace());
		
		// A size of zero or less keeps the TextView's default text size; a positive value is taken
		// as raw pixels.
		if (textSizeRawPixels > 0){
			inner.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeRawPixels);
		}
		
		inner.setBackgroundColor(ctx.getResources().getColor(
				R.color.teltevik_transparent));
		textView = (View) inner;

		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		mIcon = icon;
		mPhrase = phrase;
		mImageSpanMetadata = imageSpanMetadata;
	}

	/**
	 * UNSPECIFIED specs let the view take its natural size for the text. Laying it out at the
	 * origin makes getRight equal to the measured width and getBottom equal to the measured
	 * height.
	 */
	private void prepView() {
		final int maxWidth = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int maxHeight = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);

		textView.measure(maxWidth, maxHeight);
		textView.layout(0, 0, textView.getMeasuredWidth(),
				textView.getMeasuredHeight());
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		prepView();

		canvas.save();

		// Shifting down by bottom minus the view height aligns the placeholder's bottom with the
		// line's bottom, starting at x.
		canvas.translate(x, bottom - textView.getBottom());
		textView.draw(canvas);

		canvas.restore();
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			FontMetricsInt fm) {
		prepView();

		if (fm != null) {
			int height = textView.getMeasuredHeight();
			// Extra pixels the placeholder needs beyond the current ascent-to-descent height,
			// split between above and below. Example: a height of 31 with descent 5 and ascent -15
			// gives 11, so descent grows by 6 and ascent by 5; the odd pixel goes below the
			// baseline.
			int spaceNeeded = (height - (fm.descent - fm.ascent));
			if (spaceNeeded > 0) {
				fm.descent += spaceNeeded - spaceNeeded / 2;
				fm.ascent -= spaceNeeded / 2;
				fm.bottom += spaceNeeded - spaceNeeded / 2;
				fm.top -= spaceNeeded / 2;
			}
		}

		// The span is as wide as the measured text, because the view was laid out starting at 0.
		return textView.getRight();
	}

	/**
	 * This only stores values and starts no request. Until it is called mUrl is null, so
	 * loadImageIfNecessary just returns.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader,
			int maxWidthForCache, int maxHeightForCache) {
		mUrl = url;
		mImageLoader = imageLoader;
		mMaxWidthForCache = maxWidthForCache;
		mMaxHeightForCache = maxHeightForCache;
	}

	public void registerResponseListener(TeltevikDynamicImageSpansContainer key,
			IResponseListener responseListener) {
		Log.d(TAG, "Registering response listener. Url: " + mUrl);
		mRequestListeners.put(key, responseListener);
		mListenerRegistered = true;
	}

	public void unregisterResponseListener(TeltevikDynamicImageSpansContainer key) {
		Log.d(TAG, "Un-Registering response listener. Before remove: " + mRequestListeners.size() + " .Url: " + mUrl);
		IResponseListener removedObject = mRequestListeners.remove(key);
		Log.d(TAG, "After remove: " + mRequestListeners.size() + ". Removed: " + (removedObject != null) + " .Url: " + mUrl);
	}

	void loadImageIfNecessary(final boolean isInLayoutPass) {
		// With no URL, any pending request is cancelled and forgotten, and nothing is loaded.
		if (TextUtils.isEmpty(mUrl)) {
			if (mImageContainer != null) {
				mImageContainer.cancelRequest();
				mImageContainer = null;
			}
			setDefaultImageOrNull();
			return;
		}

		// if the URL to be loaded in this view is different from the URL used
		// to load the current bitmap...
		if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
			// A matching URL means this image is already requested or loaded.
			if (mImageContainer.getRequestUrl().equals(mUrl)) {
				// if bitmap URLs match, leave it as is
				return;
			} else {
				// otherwise cancel the existing request
				mImageContainer.cancelRequest();
				setDefaultImageOrNull();
			}
		}

		// The cache limits are passed to the loader. isImmediate marks a response delivered from
		// within this get call.
		ImageLoader.ImageContainer newContainer = mImageLoader.get(mUrl,
				new ImageListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						try {
							// The connectivity result only chooses the log severity. The listener
							// notification below does not depend on it.
							TeltevikNetworkStateChecker.checkInternet(new TeltevikNetworkSateCheckCallback() {
								@Override
								public void run(boolean connectionAvailable) {
									if (connectionAvailable){
										Log.e(true, TAG,
												"Error loading image from url: "
														+ mUrl + ". Error: "
														+ error.getMessage(), error);
									}
									else{
										Log.w(false, TAG,
												"Error loading image, but its OK since there us no internet connection. Url: "
														+ mUrl + ". Error: "
														+ error.getMessage(), error);
									}
								}
							});
							
							for (IResponseListener responseListener : mRequestListeners
									.values()) {
								responseListener.onError();
							}
						} catch (Throwable t) {
							Log.e(true, TAG,
									"Caught exception in onErrorResponse. Url: "
											+ mUrl, t);
						}
					}

					@Override
					public void onResponse(final ImageContainer response,
							final boolean isImmediate) {
						try {
							// An immediate response with no data during a layout pass is dropped.
							// With data, it is posted to the main handler so listeners run after
							// the current layout pass rather than inside it.
							if (isImmediate && isInLayoutPass) {
								if ((response.getBitmap() == null && response.getRawData() == null)) {
									return;
								}
								mHandler.post(new NonThrowingRunnable(
										"TeltevikLoadingImageSpan",
										"onResponse", "") {
									@Override
									public void innerRun() {
										responseInternal(response, isImmediate);
									}
								});
							} else {
								responseInternal(response, isImmediate);
							}
						} catch (Throwable t) {
							// Any exception while handling the response is reported to every
							// listener as an error. The inner catch keeps a failing listener from
							// throwing out of the callback.
							try {
								Log.e(true, TAG,
										"Caught exception in onResponse. Url: "
												+ mUrl, t);
								for (IResponseListener responseListener : mRequestListeners
										.values()) {
									responseListener.onError();
								}
							} catch (Throwable error) {
								Log.e(true, TAG,
										"Caught exception in onResponse error response. Url: "
												+ mUrl, error);
							}
						}
					}

					void responseInternal(final ImageContainer response,
							boolean isImmediate) {

						// Animated icons need raw bytes. An immediate null response is treated as
						// not yet loaded and ignored, while a later null response counts as an
						// error.
						if (mIcon != null && mIcon.isAnimated()) {
							Object data = response.getRawData();

							if (data == null) {
								if (isImmediate){
									Log.v(TAG,
											"Received immediate null response for animated gif: "
													+ mUrl);
									return;
								}
								Log.w(true, TAG,
										"Received non-immediate null response for animated gif: "
												+ mUrl);
								for (IResponseListener responseListener : mRequestListeners
										.values()) {
									responseListener.onError();
								}
								return;
							}

							if (!(data instanceof byte[])) {
								Log.e(true, TAG,
										"Received non byte array for animated gif: "
												+ mUrl);
								for (IResponseListener responseListener : mRequestListeners
										.values()) {
									responseListener.onError();
								}
								return;

							}
							mData = data;
						} else if (response.getRawData() != null) {
							mData = response.getRawData();
						} else if (response.getBitmap() != null) {
							mData = response.getBitmap();
						} else if (response.getBitmap() == null) {
							if (isImmediate){
								Log.v(TAG,
										"Received immediate null response for bitmap: "
												+ mUrl);
								return;
							}
							Log.e(true, TAG, "Bitmap is null. Url: " + mUrl);
							for (IResponseListener responseListener : mRequestListeners
									.values()) {
								responseListener.onError();
							}
							return;
						}

						if (mData != null) {
							
							// With no listener left, the detach logic is posted to the main
							// thread. It cancels the request only if still no listener is
							// registered when it runs.
							if (mRequestListeners.size() > 0) {
								for (IResponseListener responseListener : mRequestListeners
										.values()) {
									responseListener
											.onSuccess();
								}
							} else {
								Log.w(true, TAG, "No listeners. Was registered at least once: " + mListenerRegistered + ". Url: " + mUrl);
								mHandler.post(new NonThrowingRunnable(
										"TeltevikLoadingImageSpan",
										"detatching from window", "") {
									@Override
									public void innerRun() {
										onDetachedFromWindowCalled();
									}
								});
							}
						} else {
							Log.e(true, TAG, "Data is null. Url: " + mUrl);
							for (IResponseListener responseListener : mRequestListeners
									.values()) {
								responseListener.onError();
							}
						}
					}

				}, mMaxWidthForCache, mMaxHeightForCache, false);
		// Stored after get returns, so later calls can compare URLs and detaching can cancel the
		// request.
		mImageContainer = newContainer;

	}

	/**
	 * This replaces the span in the spannable with the actual ImageSpanClass
	 * @param spannable
	 * @param ctx
	 * @param iconInfoDisplayer
	 * @param dynamicSpansContainer
	 *
	 * @return True if the span is still in the spannable.
	 */
	boolean replaceWithImageSpan(Spannable spannable, Context ctx,
			IIconInfoDisplayer iconInfoDisplayer,
			TeltevikDynamicImageSpansContainer dynamicSpansContainer) {

		// Both are -1 once this span has been removed from the spannable.
		int spanStart = spannable.getSpanStart(this);
		int spanEnd = spannable.getSpanEnd(this);

		if (spanStart >= 0 && spanEnd >= 0) {
			// Relies on mData set by a successful load, with the same phrase, selection origin and
			// size limits that this placeholder was built with.
			TeltevikImageSpan span = mIcon.createImageSpan(mData, mPhrase,
					mImageSpanMetadata.iconSelectionOrigin, ctx, mMaxWidth, mMaxHeight,
					iconInfoDisplayer);
			// Only dynamic spans are added to the container, so they get their own load and detach
			// handling there.
			if (span instanceof ITeltevikDynamicImageSpan){
				dynamicSpansContainer.addDynamicImageSpan((ITeltevikDynamicImageSpan) span);	
			}
			// The new span is set over the same range before this one is removed.
			spannable.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.removeSpan(this);

			return true;
		} else {
			Log.v(TAG, "Span is not in the spannable. Url: " + mUrl);
			return false;
		}
	}

	private void setDefaultImageOrNull() {

	}

	@Override
	public void onLayoutCalled() {
		Log.d(TAG, "layout called. Url: " + mUrl);
		// Passing true makes immediate loader responses get posted instead of being handled during
		// layout.
		loadImageIfNecessary(true);
	}

	@Override
	public void onDetachedFromWindowCalled() {
		Log.d(TAG, "detach called. Url: " + mUrl);

		// The shared request still serves a registered container, so cancelling is skipped.
		if (mRequestListeners.size() > 0) {
			Log.d(TAG,
					"Not detaching cause this span is still hooked to something. Url: "
							+ mUrl);
			return;
		}

		// When the text view detaches from the window, cancel the request
		// so we don't leak textviews, threads, etc.
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
	}

	@Override
	public Phrase getPhrase() {
		return mPhrase;
	}

	@Override
	public IconData getIcon() {
		return mIcon;
	}

	@Override
	public ImageSpanMetadata getImageSpanMetadata() {
		return mImageSpanMetadata;
	}

	@Override
	public boolean isLoadingImageSpan() {
		// Lets callers tell this placeholder apart from a final image span.
		return true;
	}

	@Override
	public void onAddedToContainer(TeltevikDynamicImageSpansContainer container) {
		// Passing false means loader responses are handled directly rather than posted.
		loadImageIfNecessary(false);	
	}

	@Override
	public void onRemovedFromContainer(
			TeltevikDynamicImageSpansContainer container) {
		// Unregistering first lets the detach logic see this container gone and cancel the request
		// if it was the last one.
		unregisterResponseListener(container);
		onDetachedFromWindowCalled();
	}
}
