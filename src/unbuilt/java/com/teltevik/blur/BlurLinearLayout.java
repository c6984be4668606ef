/*
 * A LinearLayout that paints a blurred image of the content behind it as its background, handing
 * the work to a BlurRenderer it owns. It reads an optional blur radius from XML and forwards
 * window attach and detach so the renderer can hook pre-draw. It skips drawing whenever the canvas
 * is the renderer's offscreen one, because the renderer draws the whole root view, this layout
 * included, into that canvas. In the layout editor all blur work is bypassed.
 */
package com.teltevik.blur;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.teltevik.Log;
import com.teltevik.R;

public class BlurLinearLayout extends LinearLayout implements IBlurLayout{
	private static final String TAG = "TeltevikBlurLinearLayout";
	
	private BlurRenderer mBlurRenderer;

	private View mViewBehindLayout;

	public BlurLinearLayout(Context context) {
		super(context);
		init(null);
	}
	
	public BlurLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	@SuppressLint("NewApi")
	public BlurLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init (AttributeSet attrs)
	{
		// In edit mode mBlurRenderer stays null, which is why the other overrides check
		// isInEditMode before touching it.
		if (isInEditMode()) {
			return;
		}
		try {
			mBlurRenderer = new BlurRenderer(this);
			if (attrs == null) {
				return;
			}
			TypedArray ta = getContext().obtainStyledAttributes(attrs,
					R.styleable.TeltevikBlurView);
			for (int i = 0; i < ta.getIndexCount(); i++) {
				int attr = ta.getIndex(i);
				if (attr == R.styleable.TeltevikBlurView_teltevik_blur_radius) {
					float radius = ta.getFloat(attr, 1.f);
					mBlurRenderer.setBlurRadius(radius);
				}
			}
			ta.recycle();
		} catch (Throwable e) {
			Log.e(true, TAG, "Caught Exception in Ctor", e);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		if (isInEditMode()) {
			return;
		}
		try {
			super.onAttachedToWindow();
			mBlurRenderer.onAttachedToWindow();
		} catch (Throwable e) {
			Log.e(true, TAG, "Caught Exception in onAttachToWindow", e);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (isInEditMode()) {
			return;
		}
		try {
			super.onDetachedFromWindow();
			mBlurRenderer.onDetachedFromWindow();
		} catch (Throwable e) {
			Log.e(true, TAG, "Caught Exception in onDetachFromWindow", e);
		}
	}
	
	
	
	/**
	 * Replaces the normal draw: the renderer paints the blurred backdrop or the plain background,
	 * then the children are drawn via dispatchDraw. super.draw is never called, so the view's
	 * background is painted only by the renderer.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (isInEditMode()) {
			super.draw(canvas);
			return;
		}
		try {
			if (mBlurRenderer.isOffscreenCanvas(canvas)) {
				return;
			}
			
			mBlurRenderer.drawToCanvas(canvas);
			super.dispatchDraw(canvas);
		} catch (Throwable e) {
			Log.e(true, TAG, "Caught Exception in draw", e);
		}
	}

	/**
	 * Also stops the children from being drawn into the renderer's offscreen canvas.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (isInEditMode()) {
			return;
		}
		try {
			if (mBlurRenderer.isOffscreenCanvas(canvas)) {
				return;
			}
			super.dispatchDraw(canvas);
		} catch (Throwable e) {
			Log.e(true, TAG, "Caught Exception in dispatchDraw", e);
		}
	}

	
	public void setBlurRadius(float radius)
	{
		try {
			mBlurRenderer.setBlurRadius(radius);
			invalidate();
		} catch (Throwable e) {
			Log.e(true, TAG, "Caught Exception in dispatchDraw", e);
		}
	}

	@Override
	public void setViewBehindPopup(View v) {
		mViewBehindLayout = v;
	}

	@Override
	public View getViewBehindPopup() {
		return mViewBehindLayout;
	}
}
