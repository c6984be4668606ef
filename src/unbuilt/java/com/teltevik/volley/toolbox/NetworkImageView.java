package com.teltevik.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.data.TeltevikNetworkStateChecker;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

// Added some Teltevik'changes to the ImageView, along with with the optimization of removing the layout pass.
// Teltevik adds several features:
// Dealing with Teltevik IconData: Loading and animating

public class NetworkImageView extends ImageView
{

	/** The URL of the network image to load */
	private String mUrl;

	/**
	 * ID of the default image to display when {@link #mUrl} is empty or null.
	 */
	private int mDefaultImageId;

	/**
	 * ID of the error image to display when the image response from {@link #mUrl} fails.
	 */
	private int mErrorImageId;

	/** Local copy of the ImageLoader. */
	private ImageLoader mImageLoader;

	/** Current ImageContainer. (either in-flight or finished) */
	private ImageLoader.ImageContainer mImageContainer;

	/* The listeners for the ImageLoader */
	// Teltevik added the list to deal with movable ads 
	// The live objects deal with view positions. Which might not be the same post recycling
	// So we unregister the previous listeners
	private List<IResponseListener> mRequestListeners = new ArrayList<IResponseListener>();

	/* Used for loading bitmap with scaling */
	private int mMaxWidth;
	private int mMaxHeight;
	/**
	 * Passed unchanged to ImageLoader.get for each request.
	 */
	private boolean mGetDiskCacheOnMainThread;
	protected static final String TAG = "TeltevikNetworkImageView";

	/**
	 * When set, animated and allowed by config, responses must carry byte[] gif data rather than a
	 * Bitmap.
	 */
	private IconData mIconData;

	public NetworkImageView(Context context)
	{
		this(context, null);
	}

	public NetworkImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Sets URL of the image that should be loaded into this view. Note that calling this will immediately either set the cached image (if available) or the default image specified by
	 * {@link NetworkImageView#setDefaultImageResId(int)} on the view.
	 * 
	 * @param url
	 *            The URL that should be loaded into this ImageView.
	 * @param imageLoader
	 *            ImageLoader that will be used to make the request.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader)
	{
		// Teltevik: we use 0 which implies on the width. This allows to reduce layout pass,
		// which might reduce performance and responsiveness of applications
		setImageUrl(url, null, imageLoader, Integer.valueOf(0), Integer.valueOf(0), false);
	}

	/**
	 * Sets the URL of the image that should b e loaded into this view. Note that calling this will immediately either set the cached image (if available) or the default image specified by
	 * {@link NetworkImageView#setDefaultImageResId(int)} on the view.
	 * 
	 * @param url
	 *            The URL that should be loaded into this ImageView.
	 * @param imageLoader
	 *            ImageLoader that will be used to make the request.
	 * @param maxWidth
	 *            The maximum width of the ImageView. Should be 0 if the ImageView is set to wrap-content so that the image will be scaled according to its natural size
	 * @param maxHeight
	 *            The maximum height to scale the image. Should be 0 if the ImageView is set to wrap-content so that the image will be scaled according to its natural size
	 * @param getDiskCacheOnMainThread
	 *            Whether responses from diskcache are delievered on the main thread, possibly immediately, providing the widget with an immediate response
	 * 
	 */

	// Teltevik addition - additional icon data param
	public void setImageUrl(String url, IconData iconData, ImageLoader imageLoader, Integer maxWidth, Integer maxHeight, boolean getDiskCacheOnMainThread)
	{
		this.mUrl = url;
		this.mImageLoader = imageLoader;
		// Unboxing a null maxWidth or maxHeight throws NullPointerException.
		this.mMaxWidth = maxWidth;
		this.mMaxHeight = maxHeight;
		this.mGetDiskCacheOnMainThread = getDiskCacheOnMainThread;

		this.mIconData = iconData;

		// The URL has potentially changed. See if we need to load it.
		loadImageIfNecessary(false);
	}

	/**
	 * Sets the default image resource ID to be used for this view until the attempt to load it completes.
	 */
	public void setDefaultImageResId(int defaultImage)
	{
		this.mDefaultImageId = defaultImage;
	}

	/**
	 * Sets the error image resource ID to be used for this view in the event that the image requested fails to load.
	 */
	public void setErrorImageResId(int errorImage)
	{
		this.mErrorImageId = errorImage;
	}

	/**
	 * Teltevik addition
	 * Register a new listener for the current image loader
	 */
	public void registerResponseListener(IResponseListener responseListener)
	{
		// Listeners accumulate until unregisterPreviousListeners. Adding the same listener twice
		// means it is called twice.
		mRequestListeners.add(responseListener);
	}

	/**
	 * Teltevik addition
	 * Should be performed ater each layout
	 * Basically the image loading requirements should be rest after each layout, since afterwards,
	 * the live objects can be moved to other places
	 */
	public void unregisterPreviousListeners()
	{
		mRequestListeners.clear();
	}

	/**
	 * Loads the image for the view if it isn't already loaded.
	 * 
	 * @param isInLayoutPass
	 *            True if this was invoked from a layout pass, false otherwise.
	 */
	void loadImageIfNecessary(final boolean isInLayoutPass)
	{
		// 0 means use the laid-out size, which is still 0 before the first layout.
		int width = mMaxWidth == 0 ? getWidth() : mMaxWidth;
		int height = mMaxHeight == 0 ? getHeight() : mMaxHeight;

		//  Teltevik addition - for editext, no need to have the height (to make sure its a single line)
		// add the option for WRAP_CONTENT for both parameters  (see EditText with gif/dynamic dp-untransfortmed).
		boolean wrapWidth = false, wrapHeight = false;

		if (getLayoutParams() != null)
		{
			wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
			wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		boolean isFullyWrapContent = wrapWidth && wrapHeight;

		// Wait until the view has a size, unless both dimensions wrap content. onLayout calls
		// again once sizes exist.
		if (width == 0 && height == 0 && !isFullyWrapContent)
		{
			return;
		}

		// if the URL to be loaded in this view is empty,
		// cancel any old requests and clear the currently loaded image.
		if (TextUtils.isEmpty(this.mUrl))
		{
			if (this.mImageContainer != null)
			{
				this.mImageContainer.cancelRequest();
				this.mImageContainer = null;
			}
			setDefaultImageOrNull();
			return;
		}

		// One case to consider is that you submit this task, the task is not done , and then you re-submit the task again
		if (this.mImageContainer != null && this.mImageContainer.getRequestUrl() != null)
		{
			// A container for the same URL, whether in flight or done, means no new request. A
			// later call with the same URL but new max sizes does not reload.
			if (this.mImageContainer.getRequestUrl().equals(this.mUrl))
			{
				// if the request is from the same URL, return.
				return;
			}
			else
			{
				// if there is a pre-existing request, cancel it if it's fetching a different URL.
				this.mImageContainer.cancelRequest();
				
				// we need to set the default because probably the image in the image view should be a different one..
				setDefaultImageOrNull();
			}
		}

		// Calculate the max image width / height to use while ignoring WRAP_CONTENT dimensions.
		int maxWidth = wrapWidth ? 0 : width;
		// A wrap-content dimension passes 0, so the loader does not scale along it.
		int maxHeight = wrapHeight ? 0 : height;

		// The pre-existing content of this view didn't match the current URL. Load the new image
		// from the network.
		ImageLoader.ImageContainer newContainer = this.mImageLoader.get(this.mUrl, new ImageLoader.ImageListener()
		{
			@Override
			public void onErrorResponse(final VolleyError error)
			{
				// The connectivity check only chooses the log level; the error handling below runs
				// either way.
				TeltevikNetworkStateChecker.checkInternet(new TeltevikNetworkStateChecker.TeltevikNetworkSateCheckCallback()
				{
					@Override
					public void run(boolean connectionAvailable)
					{
						if (connectionAvailable)
						{
							Log.e(true, TAG, "Error loading image from url: " + mUrl + ". Error: " + error.getMessage(),error);
						}
						else
						{
							Log.w(false, TAG, "Error loading image, but its OK since there us no internet connection. Url: " + mUrl + ". Error: " + error.getMessage(),error);
						}
					}
				});

				// With no error image, the current drawable (default or previous image) stays.
				if (mErrorImageId != 0) // Teltevik - only if an error image was set
				{
					setImageResource(mErrorImageId);
				}
				// Teltevik change - deal with listeners
				for(IResponseListener listener : mRequestListeners)
				{
					listener.onError();
				}
			}

			@Override
			public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate)
			{
				// If this was an immediate response that was delivered inside of a layout
				// pass do not set the image immediately as it will trigger a requestLayout
				// inside of a layout. Instead, defer setting the image by posting back to
				// the main thread.
				if (isImmediate && isInLayoutPass)
				{
					post(new NonThrowingRunnable("Teltevik volley network image view", "onResponse",null)
					{
						@Override
						public void innerRun()
						{
							onResponseInternal(response, isImmediate);
						}
					});
					return;
				}
				onResponseInternal(response, isImmediate);
			}

			public void onResponseInternal(final ImageLoader.ImageContainer response, boolean cameFromImmediate)
			{
				// TeltevikNetworkImageView specific handling
				Drawable dr = null;
				if ((mIconData != null) && mIconData.isAnimated() && TeltevikPrivateConfig.getInstance().animateInImageView)
				{
					// This is an animated gif

					Object data = response.getRawData();
					if (data == null)
					{
						// An immediate null is expected while the network response is still
						// pending; only a non-immediate null counts as an error.
						if (cameFromImmediate)
						{
							// we are first trying to get the GIF from our disc cache.
							// if it turns it wasn't in the cache, then we would get two listeners infract,
							// one from the network and one from the disk cache.
							// when we get a response from the disc cache which is null  - "wasn't it in my disk cache, am I getting this from the network ?"
							Log.v(TAG, "Received immediate null response for animated gif: " + mUrl);
						}
						else
						{
							Log.w(true, TAG, "Received non-immediate null response for animated gif: " + mUrl);

							for(IResponseListener listener : mRequestListeners)
							{
								listener.onError();
							}
						}
					}
					else if (data instanceof byte[])
					{
						// Bounds use the maxWidth/maxHeight computed for this request, not values
						// from later layouts.
						dr = mIconData.setDrawableBounds(IconData.generateAnimatedDrawable((byte[]) data), maxWidth, maxHeight);
					}
					else
					{
						Log.e(true, TAG, "Received non byte array for animated gif: " + mUrl);

						for(IResponseListener listener : mRequestListeners)
						{
							listener.onError();
						}
					}
				}
				else
				{
					// Raw data is treated as a gif even when animation was not requested or is
					// disabled by config.
					if (response.getRawData() != null)
					{
						// Raw gif data arrived for a view that did not ask for animation.
						dr = IconData.generateAnimatedDrawable(response.getRawData());
					}
					else if (response.getBitmap() != null)
					{
						dr = new BitmapDrawable(NetworkImageView.this.getContext().getResources(), response.getBitmap());
					}
					else if (response.getBitmap() == null)
					{
						if (cameFromImmediate)
						{
							// we are first trying to get the IMAGE from our disc cache.
							// if it turns it wasn't in the cache, then we would get two listeners infract,
							// one from the network and one from the disk cache.
							// when we get a response from the disc cache which is null  - "wasn't it in my disk cache, am I getting this from the network ?"
							Log.v(TAG, "Received immediate null response for bitmap: " + mUrl);
							
							if (mDefaultImageId != 0)
							{
								setImageResource(mDefaultImageId);
							}
							// Returning early keeps the default image and notifies no listener,
							// leaving the pending network response to decide.
							return;
						}
						else
						{
							Log.e(true, TAG, "Bitmap is null. Url: " + mUrl);
							
							  for(IResponseListener listener : mRequestListeners)
					            {
					                listener.onError();
					            }
						}
					}
				}

				if (dr != null)
				{
					// Gifs are set stopped. startAnimation must be called for them to play.
					if (dr instanceof GifDrawable)
					{
						// We don't want to animtate pre: the animation will be started only after onLayout (done by the relevant NetworkImageViews)
						// we need to access the recycle functionality from the item.
						((GifDrawable) dr).stop();
					}
					// Listeners get onSuccess only when a drawable was set. Failing paths have
					// already sent onError and fall through to the default image below.
					setImageDrawable(dr);
					// Inform everyone.
					for(IResponseListener listener : mRequestListeners)
					{
						listener.onSuccess();
					}
					
				}
				else if (mDefaultImageId != 0) // only if there is a default image (that was set somewhere)
				{
					Log.e(true, TAG,"Setting default resource"); 
					setImageResource(mDefaultImageId);
				}
			}
		}, maxWidth, maxHeight, this.mGetDiskCacheOnMainThread);

		// update the ImageContainer to be the new bitmap container.
		this.mImageContainer = newContainer;
	}

	/**
	 * With no default image, the view is cleared instead.
	 */
	private void setDefaultImageOrNull()
	{
		if (this.mDefaultImageId != 0)
		{
			setImageResource(this.mDefaultImageId);
		}
		else
		{
			setImageBitmap(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// true makes immediate responses be posted instead of set during layout.
		loadImageIfNecessary(true);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// recycle the image
		recycle(false, true, true);
		super.onDetachedFromWindow();
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Forces a redraw so the drawable reflects the new state.
		invalidate();
	}

    public void stopAnimation()
    {
    	Drawable dr = getDrawable();
    	if(dr == null)
    	{
    		return;
    	}
    	if (dr instanceof GifDrawable)
        {
            ((GifDrawable) dr).stop();
        }
    }
    
    public void startAnimation()
    {
    	Drawable dr = getDrawable();
    	if(dr == null)
    	{
    		return;
    	}
    	
    	if (dr instanceof GifDrawable)
        {
            ((GifDrawable) dr).start();
        }
    }

	/** Recycles this NetworkImageView */
	public void recycle(boolean recycleBitmap, boolean recycleAnimatedGif, boolean keepUrl)
	{
		// If there is an image container (in-flight or loaded image),
		// we must recycle it
		if (this.mImageContainer != null)
		{
			// Nothing happens without a container; a view that never loaded keeps its drawable.
			Drawable dr = getDrawable();

			if (dr != null)
			{
				if (dr instanceof GifDrawable)
				{
					if (recycleAnimatedGif)
					{
						((GifDrawable) dr).recycle();
						Log.v(TAG, "recycled gif");
					}
				}
				else if (dr instanceof BitmapDrawable)
				{  
					if(recycleBitmap)
					{
						Bitmap b = ((BitmapDrawable) dr).getBitmap();
						if (b != null)
						{
							b.recycle();
							Log.v(TAG, "recycled bitmap");
						}
					}
				}
			}

			// If there is a pending request, cancel it
			this.mImageContainer.cancelRequest();
			// Clears the drawable after any recycle above, so the view does not keep a freed
			// bitmap or gif.
			setImageBitmap(null);
			this.mImageContainer = null;
			// Clearing mUrl makes the next layout show the default image instead of reloading.
			if (!keepUrl)
			{
				this.mUrl = null;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Drawing errors (e.g. from a disposed gif drawable) are swallowed
		try
		{
			super.onDraw(canvas);
		}
		catch(Throwable ex)
		{
			;
		}

	}

}
