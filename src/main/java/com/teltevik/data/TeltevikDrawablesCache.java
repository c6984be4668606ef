package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.teltevik.Log;
import com.teltevik.Utils;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * This class is responsible to load requested drawables from storage or from LruCache.
 *
 */
public class TeltevikDrawablesCache extends LruCache<String, Drawable> {
	private static final String TAG = "Drawables Cache";
	
	/**
	 * The cache gets 1/16 of the VM max memory, e.g. 64 MB max gives 4096 KB.
	 */
	private static final int MEM_SIZE_FACTOR = 16;
	public static final int USE_INTRINSIC_SIZE = -2;
	
	/**
	 * Holds drawables caches for different view sizes. We need it to prevent a case an icon from an 
	 * older size to be downloaded for example from the memory cache instead of higher quality icon 
	 * from storage
	 */
	private static HashMap<String, TeltevikDrawablesCache> sInstances;
	private static Context sContext;
	
	public static void forceInit(Context context) {
		if (sInstances != null) {
			Log.e(true, TAG, "Calling init of Drawables Cache more than once");
		}
		
		sInstances = new HashMap<String, TeltevikDrawablesCache>();
		sContext = context;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected int sizeOf(String key, Drawable d){
		// Assumes every cached drawable is a BitmapDrawable; other types throw ClassCastException.
		BitmapDrawable bd = (BitmapDrawable) d;
		Bitmap b = bd.getBitmap();
		
		int result = 0;
		// Sizes are in KB to match the KB budget from calculateCacheSize.
		if (Utils.isAndroidVersionAtLeast(12)) {
			// getByteCount returns the size in bytes the bitmap has in memory.
			result = b.getByteCount() / 1024;
		} else {
			// pre API Level 12 implementation
			result = b.getRowBytes() * b.getHeight() / 1024;
		}
		
		return result;
	}
	
	public static boolean doesDrawableExist(String iconId) {
		File file = getAssetFile(iconId);
		if (file == null) {
			return false;
		}
		return file.exists();
	}
	
    /**
     * Loads an image from assets to the memory cache.<br/>
     * <b>WARNING!!!</b>This method should be never called directly from the
     * main thread.
     * 
     * @param imageName
     *            - Image name. Root directory of assets will be automatically
     *            appended
     * @param reqWidth
     *            - Maximum image view's width to determine sample size
     * @param reqHeight
     *            - Maximum image view's height to determine sample size
     * @return drawable of the image or null if the image file doesn't
     *         exist
     */
	public static Drawable getDrawable(String imageName, int reqWidth, int reqHeight, boolean noImageMetaData, String viewName) {
		try {
			TeltevikDrawablesCache cache = getInstance(reqWidth, reqHeight, viewName);
			Drawable d = cache.get(imageName);
			if (d != null) {
				return d;
			}
			
			Log.d(TAG, "icons cache miss: " + imageName);
			File assetFile = getAssetFile(imageName);
			if ((assetFile == null) || (!assetFile.exists())){
				Log.w(true, TAG, "Icon file doesn't exist: " + (assetFile != null ? assetFile.getAbsolutePath() : imageName) + " . Storage available: " +  (assetFile != null));
				return null;
			}
			
			// On API below 11 a GC is forced before decoding and the result is never cached.
			if (!Utils.isAndroidVersionAtLeast(11)) {
				// Free bitmap memory on older versions
				System.gc();
			}
			
			Bitmap b = decodeSampledBitmapFromFile(assetFile.getAbsolutePath(), reqWidth, reqHeight);
			if (b != null) {
				d = new BitmapDrawable(sContext.getResources(), b);
				
				
				// -1 is only a placeholder; bounds are set only when noImageMetaData is false.
				int requiredHeight = -1;
				int requiredWidth = -1;
				if (!noImageMetaData) {
					// Both dimensions must be USE_INTRINSIC_SIZE for the intrinsic size; otherwise
					// the aspect-ratio helpers treat a single USE_INTRINSIC_SIZE as the intrinsic
					// value.
					if (reqWidth == USE_INTRINSIC_SIZE && reqHeight == USE_INTRINSIC_SIZE) {
						requiredWidth = d.getIntrinsicWidth();
						requiredHeight = d.getIntrinsicHeight();
					} else {
						requiredHeight = getIconHeight(d, reqWidth, reqHeight);
						requiredWidth = getIconWidth(d, reqWidth, reqHeight);
					}
					
					Log.v(TAG, "Setting height and width to be - w: " + requiredWidth + ". h: " + requiredHeight);
					d.setBounds(0, 0, requiredWidth, requiredHeight);
				}
				
				// Only keep the drawable in the memory cache on API 11 and above
				if (Utils.isAndroidVersionAtLeast(11)) {
					cache.put(imageName, d);
				}
				return d;
			} else {
				Log.e(true, TAG, "Could not create bitmap even though file exists in path: " + assetFile.getAbsolutePath());
				return null;
			}
		} catch (Exception e) {
			// Any failure yields null, like a missing file.
			Log.e(true, TAG, "Caought an Excption in getDrawable", e);
			return null;
		}
	}
	
	private static int calculateCacheSize(){
		// maxMemory is in bytes; dividing by 1024 gives KB before the int cast.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		
		// Don't take more than a fraction of 1/MEM_SIZE_FACTOR out of the VM's memory 
		int cacheSize = maxMemory / MEM_SIZE_FACTOR;
		Log.v(TAG, "Calculated cache size: " + cacheSize + " KB");
		
		return cacheSize;
	}
	
	private TeltevikDrawablesCache(){
		super(calculateCacheSize());
	}
	
	/**
	 * Not synchronized; sInstances is a plain HashMap and is null until forceInit runs.
	 */
	private static TeltevikDrawablesCache getInstance(int width, int height, String viewName) {
		String key = String.format(Locale.US, "%d-%d-%s", width, height, viewName);
		TeltevikDrawablesCache cache = sInstances.get(key);
		if (cache == null) {
			cache = createNew(width, height, viewName);
			sInstances.put(key, cache);
		}
		return cache;
	}
	
	private static TeltevikDrawablesCache createNew(int width, int height, String viewName) {
		Log.i(TAG, "Creating new Drawables cache for size: " + width + "X" + height + ". And for view name: " + viewName);
		return new TeltevikDrawablesCache();
	}
	
	private static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    int sampleSize = 1;
	    // The bounds pass is skipped only when both sizes are intrinsic, keeping sample size 1.
	    if ((reqWidth != USE_INTRINSIC_SIZE) || (reqHeight != USE_INTRINSIC_SIZE)){
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(path, options);
		
		    // Calculate inSampleSize
		    sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		    Log.v(TAG, "Calculated sample size to be: " + sampleSize + " maxWidth: " + reqWidth + " maxHeight: " +reqHeight + " origWidth: " + options.outWidth + " origHeight: " + options.outHeight);
	    }

	    // Decode bitmap with inSampleSize set
	    BitmapFactory.Options newOptions = new BitmapFactory.Options();
	    newOptions.inInputShareable = true;
	    newOptions.inPurgeable = true;
	    newOptions.inSampleSize = sampleSize;
	    newOptions.inJustDecodeBounds = false;
	    // ARGB_4444 halves per-pixel memory compared with ARGB_8888 on low-memory devices.
	    if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
	    	newOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
	    }
	    
	    Bitmap result = BitmapFactory.decodeFile(path, newOptions);
	    Log.v(TAG, "Decoded width: " + newOptions.outWidth + " decoded height: " + newOptions.outHeight);

	    if (result == null) {
	    	Log.w(true, TAG, "Could not deode file: " + path + " . Decoded width: " + newOptions.outWidth + " decoded height: " + newOptions.outHeight +
	    			". Calculated sample size to be: " + sampleSize + " maxWidth: " + reqWidth + " maxHeight: " +reqHeight + " origWidth: " + options.outWidth + " origHeight: " + options.outHeight);
	    }
	    return result;
	}
	
	/**
	 * Returns the larger floored ratio, e.g. 400x300 image for 100x100 gives max(4, 3) = 4; never
	 * below 1 when the image fits.
	 */
	private static int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int outHeight = options.outHeight;
	    final int outWidth = options.outWidth;
	    int inSampleSize = 1;
	    
	    if (reqHeight == USE_INTRINSIC_SIZE) {
	    	reqHeight = outHeight;
	    }
	    
	    if (reqWidth == USE_INTRINSIC_SIZE) {
	    	reqWidth = outWidth;
	    }
	
	    if (outHeight > reqHeight || outWidth > reqWidth) {
	        // Calculate ratios of height and width to requested height and width
	    	float heightRatio = outHeight / (float) reqHeight;
	        // A ratio below 2 floors to 1, so no downsampling; e.g. 150 over 100 gives 1.
	        final int widthRatio = (int) Math.floor(outWidth / (float) reqWidth);
	        heightRatio = (int) Math.floor(heightRatio);

	        // Choose the larger ratio as inSampleSize value
	        inSampleSize = heightRatio < widthRatio ? widthRatio : (int) heightRatio;
	    }

	    return inSampleSize;
	}
	
	/**
	 * Returns file of the given asset
	 *
	 * @param assetsName
	 *            - Icon name. Root directory of assets will be automatically
	 *            added
	 * @return file of the given icon, or null if storage is unavailable
	 */
	private static File getAssetFile(String assetsName) {
		// Null return means storage could not be reached; a non-null file may still not exist.
		File assetFile = null;
		try {
			TeltevikStorageManager mStorageManager = TeltevikStorageManager.getInstance(sContext);
			String fullPathName = new StringBuilder(mStorageManager.getAssetsDir().getAbsolutePath()).append("/")
					.append(assetsName).toString();
			assetFile = new File(fullPathName);
		} catch (IOException e) {
			Log.w(true, TAG, "Storage is unavailable, returning a null file");
		}
		return assetFile;
	}
	
	/**
	 * Calculates the height of the icon to be drawn on the screen with the
	 * maximum height assigned
	 * 
	 * @param d
	 *            - Drawable to calculate the height for
	 * @param maxWidth
	 *            - Requested width, that a wider image's height is scaled from
	 * @param maxHeight
	 *            - Requested height, scaled according to the intrinsic
	 *            ratio
	 * @return The calculated height so the image will be drawn on the screen in
	 *         its original ratio
	 */
	private static int getIconHeight(Drawable d, int maxWidth, int maxHeight) {
		return getIconHeight(d.getIntrinsicWidth(), d.getIntrinsicHeight(), maxWidth, maxHeight);
	}
	
	/**
	 * Calculates the height of the icon to be drawn on the screen with the
	 * maximum height assigned
	 *
	 * @param intrinsicWidth
	 *            - Intrinsic width of a potential draw
	 * @param intrinsicHeight
	 *            - Intrinsic height of a potential draw
	 * @param maxWidth
	 *            - Requested width, that a wider image's height is scaled from
	 * @param maxHeight
	 *            - Requested height, scaled according to the intrinsic
	 *            ratio
	 * @return The calculated height so the image will be drawn on the screen in
	 *         its original ratio
	 */
	private static int getIconHeight(int intrinsicWidth, int intrinsicHeight, int maxWidth, int maxHeight) {
		if (maxHeight == USE_INTRINSIC_SIZE) {
			maxHeight = intrinsicHeight;
		}
		
		// Portrait or square images keep maxHeight; wider images scale the width they get, e.g.
		// 200x100 with max width 50 gives 25.
		if (intrinsicHeight >= intrinsicWidth) {
			return maxHeight;
		}
		
		float ratio = (float) intrinsicHeight / (float) intrinsicWidth;
		
		int result = Math.round((float) getIconWidth(intrinsicWidth, intrinsicHeight, maxWidth, maxHeight) * ratio); 
		return result;
	}

	/**
	 * Calculates the width of the icon to be drawn on the screen with the
	 * maximum width assigned
	 * 
	 * @param d
	 *            - Drawable to calculate the width to
	 * @param maxWidth
	 *            - Requested width to scale the width according to the intrinsic
	 *            width
	 * @param maxHeight
	 *            - Requested height, that a taller or square image's width is scaled from
	 * @return The calculated width so the image will be drawn on the screen in
	 *         its original ratio
	 */
	private static int getIconWidth(Drawable d, int maxWidth, int maxHeight) {
		return getIconWidth(d.getIntrinsicWidth(), d.getIntrinsicHeight(), maxWidth, maxHeight);
	}
	
	/**
	 * Calculates the width of the icon to be drawn on the screen with the
	 * maximum width assigned
	 *
	 * @param intrinsicWidth
	 *            - Intrinsic width of a potential draw
	 * @param intrinsicHeight
	 *            - Intrinsic height of a potential draw
	 * @param maxWidth
	 *            - Requested width to scale the width according to the intrinsic
	 *            width
	 * @param maxHeight
	 *            - Requested height, that a taller or square image's width is scaled from
	 * @return The calculated width so the image will be drawn on the screen in
	 *         its original ratio
	 */
	private static int getIconWidth(int intrinsicWidth, int intrinsicHeight, int maxWidth, int maxHeight) {
		if (maxWidth == USE_INTRINSIC_SIZE) {
			maxWidth = intrinsicWidth;
		}
		
		// Landscape images keep maxWidth; taller or square images scale the height they get, e.g.
		// 100x200 with max height 50 gives 25.
		if (intrinsicWidth > intrinsicHeight) {
			return maxWidth;
		}
		
		float ratio = (float) intrinsicWidth / (float) intrinsicHeight;
		
		int result = Math.round((float) getIconHeight(intrinsicWidth, intrinsicHeight, maxWidth, maxHeight) * ratio); 
		return result;
	}
}
