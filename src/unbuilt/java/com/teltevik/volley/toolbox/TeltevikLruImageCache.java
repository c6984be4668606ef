/*
 * Keeps images in memory under their URL in a least-recently-used cache, with capacity and entry
 * weights both counted in kilobytes. Keys containing ".gif" hold raw GIF byte arrays and all other
 * keys hold Bitmaps, and sizeOf relies on that split. getBitmap answers from memory first. When
 * the private config allows pre-installed icons, it falls back to decoding a bundled raw resource
 * named after the URL and stores the result through putBitmap. putBitmap stores nothing on devices
 * the config marks as low-memory, so on those devices every lookup misses the memory cache.
 */
package com.teltevik.volley.toolbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.teltevik.TeltevikBitmapDecodeUtils;
import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikPrivateConfig;

import java.io.InputStream;

public class TeltevikLruImageCache extends LruCache<String, Object> implements ImageLoader.ImageCache
{
    private static final String TAG = "TeltevikLruImageCache";

    private static final String TELTEVIK_ICON_NAME_PREFIX = "teltevik_ic_id_";

    private Context mContext;

    /**
     * Sizes the cache at one eighth of the heap limit, in kilobytes; for example, a 256 MB heap is
     * 262144 KB and gives a 32768 KB cache.
     */
    public static int getDefaultLruCacheSize()
    {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        return cacheSize;
    }

    public TeltevikLruImageCache(Context context)
    {
        this(getDefaultLruCacheSize());
        this.mContext = context;
    }

    public TeltevikLruImageCache(int sizeInKiloBytes)
    {
        super(sizeInKiloBytes);
    }

    /**
     * Weighs each entry in whole kilobytes by integer division, so an entry under 1024 bytes
     * weighs 0. A key containing ".gif" must map to a byte[] and any other key to a Bitmap, or the
     * cast throws ClassCastException.
     */
    @Override
    protected int sizeOf(String key, Object value)
    {
        if(TeltevikImageUtil.isGif(key))
        {
            byte[] imageGif = (byte[]) value;
            return imageGif.length / 1024;
        }
        else
        {
            Bitmap bitmapValue = (Bitmap)value;
            // A 100x100 ARGB_8888 bitmap has 400 row bytes, so it weighs 400 * 100 / 1024 = 39 KB.
            return bitmapValue.getRowBytes() * bitmapValue.getHeight() / 1024;
        }
    }

    @Override
    public Object getBitmap(String url, int maxWidth, int maxHeight)
    {
        Object imageData = this.get(url);
        if (imageData == null && TeltevikPrivateConfig.getInstance().usePreInstalledIcons)
        {
            // The resource name is the last path segment with ".png" removed and the prefix added,
            // e.g. ".../smile.png" becomes "teltevik_ic_id_smile". getIdentifier returns 0 when
            // there is no such raw resource.
            String imageName = url.substring(url.lastIndexOf('/') + 1);
            String packageName = mContext.getPackageName();
            // Without a package name the resource lookup is skipped and the null miss from the
            // cache is returned.
            if (packageName == null)
            {
                Log.e(true, TAG, "package Name is null");
            }
            else
            {
                int id =   mContext.getResources().getIdentifier(TELTEVIK_ICON_NAME_PREFIX + imageName.replace(".png", ""), "raw", packageName);
                //  if id > 0 && bitmap==null means the image does not exist in cache for some reason, so we take it from the preInstalled assets.
                if(id>0)
                {
                	Log.v(TAG, "Fetching image from preInstalled icons");
                	
                    try
                    {
                        InputStream stream = mContext.getResources().openRawResource(id);
                        // On KITKAT_WATCH and later the decoder gets two separate streams over the
                        // same resource; older versions get one.
                        if(Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.KITKAT_WATCH))
                        {
                        	InputStream stream2 = mContext.getResources().openRawResource(id);
                            imageData = TeltevikBitmapDecodeUtils.decodeBitmapFromStream(stream, stream2, maxWidth, maxHeight, imageName, false);
                        }
                        else
                        {
                        	imageData = TeltevikBitmapDecodeUtils.decodeBitmapFromStream(stream, maxWidth, maxHeight, imageName, false);
                        }
                        
                        if (imageData != null)
                        {
                            Log.v(TAG, "Decoded pre-installed bitmap: " + imageName);
                            // Stores the decoded image so the next lookup hits memory, unless
                            // putBitmap skips it on a low-memory device.
                            this.putBitmap(url, imageData);
                            return imageData;
                        }
                        else
                        {
                            Log.w(false, TAG, "Bitmap is null: " + imageName);
                            return null;
                        }
                    }
                    catch (Resources.NotFoundException ex)
                    {
                        Log.w(true, TAG, "Icon file doesn't exist in preInstalled images: " + imageName);
                        return null;
                    }
                    catch (OutOfMemoryError ex)
                    {
                        // When decoding runs out of memory, a collection is requested and null is
                        // returned, so the caller sees a miss.
                        System.gc();
                        Log.e(true, TAG, "Could not create bitmap because not enough memory: " + imageName);
                        return null;
                    }
                    catch (Throwable ex)
                    {
                        Log.w(true, TAG, "Caught Exception while getting bitmap: " + ex);
                        return null;
                    }
                }
            }
        }
        return imageData;
    }

    @Override
    public void putBitmap(String url, Object bitmap)
    {
    	if(TeltevikPrivateConfig.getInstance().isLowMemoryDevice())
    	{
    		return ;
    	}
        this.put(url, bitmap);
    }
}
