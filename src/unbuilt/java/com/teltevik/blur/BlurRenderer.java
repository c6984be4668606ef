/*
 * Renders a blurred copy of whatever lies behind a view as that view's background. Before each
 * frame, a pre-draw listener draws the window's root view, and optionally another view's root,
 * into a downscaled offscreen bitmap offset to line up with the view, then blurs it with a shared
 * RenderScript script. The owning view calls drawToCanvas, which cuts the blur to the shape of its
 * background, scales it back up and paints the background over it. The owner must skip drawing on
 * the offscreen canvas and forward window attach and detach.
 */
package com.teltevik.blur;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.teltevik.Log;
import com.teltevik.ViewUtils;
import com.teltevik.data.TeltevikPrivateConfig;

public class BlurRenderer {

	private static final String TAG = "TeltevikBlurRenderer";
	/**
	 * Read once at class load. Offscreen bitmaps are this fraction of the view's size, the radius
	 * is scaled by it, and the mask drawing scales by its inverse.
	 */
	private static final float BITMAP_SCALE_FACTOR = TeltevikPrivateConfig.getInstance().blurBitmapScaleFactor;

	/**
	 * Shared by every renderer; after a failed init, sDoNotInitRS stops getRS from retrying.
	 */
	private static RenderScript sRS;
	private static boolean sDoNotInitRS = false;
	private static Context sContext;
	private static ScriptIntrinsicBlur sScript;

	public static void initRenderScript(Context context) {
		if (!TeltevikPrivateConfig.getInstance().getUseBlurEffect()) {
			return;
		}
		try {
			sContext = context.getApplicationContext();
			sRS = RenderScript.create(context.getApplicationContext());
			sScript = ScriptIntrinsicBlur.create(sRS, Element.U8_4(sRS));
		} catch (Throwable ex) {
			sDoNotInitRS = true;
			Log.e(true, TAG, "Could not init renderscript", ex);
		}
	}

	/**
	 * Lazily creates RenderScript from the context saved by the most recently built renderer,
	 * unless an earlier attempt failed; the result may still be null.
	 */
	public static RenderScript getRS() {
		if (sRS == null && !sDoNotInitRS) {
			initRenderScript(sContext);
		}
		if (sRS == null) {
			Log.w(false, TAG, "Returning null RS");
		}
		return sRS;
	}

	private final View mView;
	private final Canvas mCanvas;
	private final Matrix mMatrixScale;
	private boolean mPerformBlur = false;
	private float mRadius = 1f;
	private Bitmap mBitmap;
	private Allocation mAllocationBitmap;
	private Bitmap mask;

	/**
	 * Blur starts off if it is disabled in config, in edit mode, or if RenderScript does not exist
	 * yet. A later setBlurRadius with a positive radius can turn it on, since that call goes
	 * through getRS.
	 */
	public BlurRenderer(View view) {
		mView = view;
		sContext = view.getContext().getApplicationContext();
		mCanvas = new Canvas();
		mMatrixScale = new Matrix();
		mPerformBlur = TeltevikPrivateConfig.getInstance().getUseBlurEffect();
		if (mView.isInEditMode()) {
			mPerformBlur = false;
		}
		if (sRS == null) {
			mPerformBlur = false;
			Log.w(false, TAG, "RS null in cTor");
		}
	}

	public void onAttachedToWindow() {
		mView.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
	}

	@SuppressLint("MissingSuperCall")
	public void onDetachedFromWindow() {
		mView.getViewTreeObserver().removeOnPreDrawListener(
				onPreDrawListener);
	}

	public boolean isOffscreenCanvas(Canvas canvas) {
		return canvas == mCanvas;
	}

	/**
	 * Blurs in place: the bitmap is copied into its allocation, blurred into that same allocation
	 * with this renderer's radius, then copied back. Relies on drawOffscreenBitmap having created
	 * both.
	 */
	public void applyBlur() {
		if (!mPerformBlur) {
			return;
		}
		RenderScript rs = getRS();
		if (rs == null) {
			mPerformBlur = false;
			Log.w(false, TAG, "Not applyig blur cause couldnt create renderscript");
			return;
		}
		mAllocationBitmap.copyFrom(mBitmap);
		sScript.setRadius(mRadius);
		sScript.setInput(mAllocationBitmap);
		sScript.forEach(mAllocationBitmap);
		mAllocationBitmap.copyTo(mBitmap);
	}

	public void drawToCanvas(Canvas canvas) {
		if (getRS() == null) {
			mPerformBlur = false;
			Log.w(false, TAG, "RS null in drawToCanvas");
		}
		// Falls back to the plain background, stretched to the view, when blurring is off or no
		// offscreen frame has been captured yet.
		if (!mPerformBlur || mBitmap == null) {
			Drawable background = mView.getBackground();
			if (background != null) {
				background.setBounds(0, 0, mView.getWidth(), mView.getHeight());
				background.draw(canvas);
			}
		} else {
			// Without live blur, the first composited mask is reused on every draw until
			// setBlurRadius clears it.
			if (mask != null && !TeltevikPrivateConfig.getInstance().performLiveBlur) {
				canvas.drawBitmap(mask, new Matrix(), null);
			} else {

				mask = drawableToBitmap(
						mView.getBackground(), mView.getWidth(), mView.getHeight());
				if (mask == null) {
					canvas.drawBitmap(mBitmap, new Matrix(), null);
					return;
				}
				// SRC_IN keeps blurred pixels only where the mask already has alpha, cutting the
				// blur to the background's shape.
				Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

				Canvas c = new Canvas(mask);
				c.save();
				// Scaling by the inverse factor stretches the reduced bitmap back to the mask's
				// full view size.
				c.scale(1/BITMAP_SCALE_FACTOR, 1/BITMAP_SCALE_FACTOR);
				c.drawBitmap(mBitmap, 0, 0, xferPaint);

				Drawable background = mView.getBackground();
				if (background != null) {
					background.setBounds(0, 0, mask.getWidth(), mask.getHeight());
					c.restore();
					background.draw(c);
				}

				canvas.drawBitmap(mask, new Matrix(), null);
			}
		}
	}

	/**
	 * Renders the drawable at full size as a mask: a ColorDrawable gives an all-black bitmap, and
	 * any other drawable is drawn under a temporary black DST_OVER filter that is cleared
	 * afterwards. Returns null for a null drawable or if bitmap creation fails.
	 */
	private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		if (drawable == null) {
			return null;
		}

		boolean isColorDrawable = false;
		if (drawable instanceof ColorDrawable) {
			isColorDrawable = true;
		}

		if (!isColorDrawable) {
			drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.DST_OVER);
		}
		Bitmap bitmap;

		try {
			bitmap = Bitmap
					.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			if (isColorDrawable) {
				canvas.drawColor(Color.BLACK);
			} else {
				drawable.draw(canvas);
			}
		} catch (Throwable e) {
			bitmap = null;
			Log.e(true, TAG, "Caught Exception in drawableToBitmap", e);
		}

		if (!isColorDrawable) {
			drawable.clearColorFilter();
		}

		return bitmap;
	}

	@SuppressLint("NewApi")
	private void drawOffscreenBitmap() {
		if (!mPerformBlur) {
			return;
		}
		if (getRS() == null) {
			mPerformBlur = false;
			Log.w(false, TAG, "RS null in drawOffscreenBitmap");
			return;
		}
		if (mBitmap != null && !TeltevikPrivateConfig.getInstance().performLiveBlur) {
			return;
		}
		int width = (int) Math.ceil(mView.getWidth() * (BITMAP_SCALE_FACTOR));
		int height = (int) Math.ceil(mView.getHeight() * (BITMAP_SCALE_FACTOR));
		// multiple of 4
		width = (width + 4) & ~3;

		width = Math.max(width, 1);
		height = Math.max(height, 1);
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (mAllocationBitmap != null) {
			mAllocationBitmap.destroy();
		}
		mAllocationBitmap = Allocation.createFromBitmap(sRS, mBitmap);
		Allocation.createSized(sRS, Element.U8_3(sRS), width * height).destroy();

		mMatrixScale.setScale(BITMAP_SCALE_FACTOR, BITMAP_SCALE_FACTOR);
		mCanvas.restoreToCount(1);
		mCanvas.setBitmap(mBitmap);
		mCanvas.setMatrix(mMatrixScale);
		int saveCount = mCanvas.save();
		// Translating by the view's offset within the root lands the root's drawing so that the
		// area behind this view fills the bitmap.
		int x = ViewUtils.getRelativeLeftToViewRoot(mView);
		int y = ViewUtils.getRelativeTopToViewRoot(mView);
		mCanvas.translate(-x, -y);

		View viewBehindPopup = ((IBlurLayout) mView).getViewBehindPopup();
		if (viewBehindPopup != null) {
			
			// need to remove the size of keyboard so that slide keyboard view wont appear in view behind popup
			int saveBeforeRootBehindPopupDraw = mCanvas.save();

			View rootView = mView.getRootView();
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView
					.getLayoutParams();
			View behindPopupRootView = viewBehindPopup.getRootView();
			int keyboardHeight = viewInLandscape(rootView) ? getKeyboardHeight(behindPopupRootView): 0;
			mCanvas.translate(-params.x, -(params.y + keyboardHeight));
			behindPopupRootView.draw(mCanvas);
			mCanvas.restoreToCount(saveBeforeRootBehindPopupDraw);

		}
		// Drawing the root reaches the owning view's draw with mCanvas, which must return at once
		// via isOffscreenCanvas rather than draw into its own backdrop.
		mView.getRootView().draw(mCanvas);
		mCanvas.restoreToCount(saveCount);
		applyBlur();
	}

	private boolean viewInLandscape(View view) {
		int orientation = view.getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/*returns the keyboard height if the keyboard appears open, otherwise 0*/
	private int getKeyboardHeight(View rootView) {
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		int screenHeight = rootView.getRootView().getHeight();

		// r.bottom is the position above soft keypad
		// or device button.
		// if keypad is shown, the r.bottom is smaller than that before.
		int keyboardHeight = screenHeight - r.bottom;
		// Gaps of 100 pixels or less count as no keyboard. With a height of 1920, a bottom of 1850
		// gives 70 and so 0, while a bottom of 1100 gives 820.
		return  keyboardHeight > 100 ? keyboardHeight : 0;
	}

	/**
	 * Captures and blurs the backdrop before each frame while the view is visible; returning true
	 * lets the frame go ahead.
	 */
	private final ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		public boolean onPreDraw() {
			try {
				if (mView.getVisibility() == View.VISIBLE) {
					drawOffscreenBitmap();
				}
			} catch (Throwable e) {
				Log.e(true, TAG, "Caught Exception in onPreDraw", e);
			}

			return true;
		}
	};

	public void setBlurRadius(float radius) {
		if (mView.isInEditMode()) {
			mPerformBlur = false;
			return;
		}

		if (getRS() == null) {
			mPerformBlur = false;
			Log.w(false, TAG, "RS null in setBlurRadius");
			return;
		}

		if (radius <= 0f) {
			mPerformBlur = false;
			return;
		}
		// The radius is scaled to the reduced bitmap and clamped to 1..25, since
		// ScriptIntrinsicBlur allows at most 25. With a factor of 0.25, radius 40 gives 10 and
		// radius 200 gives 25.
		mRadius = radius * BITMAP_SCALE_FACTOR;
		if (mRadius > 25) {
			mRadius = 25;
		} else if (mRadius < 1) {
			mRadius = 1;
		}
		// Clearing the cached bitmap and mask forces the next pre-draw and draw to rebuild them
		// with the new radius, even without live blur.
		mBitmap = null;
		mask = null;
		mPerformBlur = TeltevikPrivateConfig.getInstance().getUseBlurEffect();
	}
}
