/*
 * Dims the whole view except an oval fitted into the rectangle given to setHighlightEllipseValues,
 * which it outlines in white, and passes every touch to a gesture detector. A confirmed single tap
 * whose point lies inside that oval calls the registered listener. Until a rectangle is set, the
 * oval has no size, so no tap can match.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Root view of the edit text tutorial: dims the screen, draws an ellipse around the marked word
 * and reports a confirmed single tap inside that ellipse.
 */
public class TeltevikTutorialView extends RelativeLayout {

	public interface onHighlightedEllipseSingleTapConfirmed {
		void highlightedEllipseSingleTapConfirmed();
	}

	private final RectF mEllipse = new RectF();
	private final Paint mDimPaint = new Paint();
	private final Paint mEllipsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;
	private onHighlightedEllipseSingleTapConfirmed mListener;

	public TeltevikTutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default; without this call neither the dim layer nor the
		// outline would be drawn.
		setWillNotDraw(false);
		// An alpha of 0xB0 (176 of 255) is black at about 69% opacity.
		mDimPaint.setColor(0xB0000000);
		mEllipsePaint.setColor(Color.WHITE);
		mEllipsePaint.setStyle(Paint.Style.STROKE);
		mEllipsePaint.setStrokeWidth(4);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the rest of the gesture coming to this view;
				// returning false would mean no tap is ever confirmed.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The tap is consumed even when it falls outside the oval; only the listener call
				// depends on the position.
				if (mListener != null && isInEllipse(e.getX(), e.getY())) {
					mListener.highlightedEllipseSingleTapConfirmed();
				}
				return true;
			}
		});
	}

	public void setOnHighlightedEllipseSingleTapConfirmed(onHighlightedEllipseSingleTapConfirmed listener) {
		mListener = listener;
	}

	/**
	 * @param rect the marked word's rectangle in this view's coordinates; the ellipse is drawn in it
	 */
	public void setHighlightEllipseValues(Rect rect) {
		mEllipse.set(rect);
		invalidate();
	}

	private boolean isInEllipse(float x, float y) {
		float rx = mEllipse.width() / 2, ry = mEllipse.height() / 2;
		if (rx <= 0 || ry <= 0) {
			return false;
		}
		// The point is scaled so that the oval becomes a unit circle. For a rectangle of
		// (0,0,100,40), the centre is (50,20) with rx 50 and ry 20: a tap at (90,20) gives 0.64,
		// which is inside, and a tap at (90,35) gives 0.64 + 0.5625 = 1.2, which is outside.
		float dx = (x - mEllipse.centerX()) / rx, dy = (y - mEllipse.centerY()) / ry;
		return dx * dx + dy * dy <= 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Dims everything outside the ellipse.
		Path outside = new Path();
		outside.addOval(mEllipse, Path.Direction.CW);
		// Inverse winding fills everything outside the oval, so the marked word stays undimmed.
		outside.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(outside, mDimPaint);
		canvas.drawOval(mEllipse, mEllipsePaint);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
}
