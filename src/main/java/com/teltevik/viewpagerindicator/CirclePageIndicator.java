/*
 * Draws one circle per pager page in a row or column, filling the current page's circle and
 * outlining the rest. setViewPager registers this view as the pager's page change listener. Page
 * selection moves the filled circle, and every pager callback is passed on to the optional
 * listener. setViewPager must run before setCurrentItem, which calls the pager directly.
 */
package com.teltevik.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.TeltevikDirectionalViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A line of circles, one per page of the pager, laid out horizontally or vertically by
 * setOrientation; the circle of the current page is filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TeltevikDirectionalViewPager mViewPager;
	private TeltevikDirectionalViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private int mOrientation = LinearLayout.HORIZONTAL;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(Color.GRAY);
		mPaintFill.setColor(Color.DKGRAY);
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		invalidate();
	}

	@Override
	public void setViewPager(TeltevikDirectionalViewPager view) {
		mViewPager = view;
		view.addOnPageChangeListener(this);
		// Takes the pager's current item so the right circle is filled before any page change.
		mCurrentPage = view.getCurrentItem();
		invalidate();
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(TeltevikDirectionalViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn without a pager or with fewer than two pages; once a pager is set, its
		// adapter must not be null.
		int count = mViewPager == null ? 0 : mViewPager.getAdapter().getCount();
		if (count < 2) {
			return;
		}
		boolean vertical = mOrientation == LinearLayout.VERTICAL;
		float length = vertical ? getHeight() : getWidth();
		float across = vertical ? getWidth() : getHeight();
		// The radius is a third of the cross size or a third of each page's share of the length,
		// whichever is smaller, and centres sit three radii apart. Width 300, height 30 and 4
		// pages give radius min(10, 25) = 10, step 30 and start (300 - 90) / 2 = 105, so the
		// centres are 105, 135, 165 and 195.
		float radius = Math.min(across / 3, length / count / 3);
		float step = radius * 3;
		float start = (length - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++) {
			float along = start + i * step;
			canvas.drawCircle(vertical ? across / 2 : along, vertical ? along : across / 2, radius,
					i == mCurrentPage ? mPaintFill : mPaintStroke);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
