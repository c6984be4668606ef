/*
 * Builds a horizontally scrolling row of icon tabs, one per adapter page, and keeps the selected
 * tab in step with a TeltevikDirectionalViewPager. setViewPager must run first: it stores the
 * pager, registers this view as the pager's page-change listener and fills mTabLayout from the
 * adapter, which must implement IconPagerAdapter. A tab tap calls setCurrentItem, which moves the
 * pager and selects the tab. Page changes from the pager arrive through onPageSelected, which also
 * selects the tab; every callback is passed on to mListener when one is set.
 */
package com.teltevik.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.TeltevikDirectionalViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of tabs, one per page of the pager, each showing the page's icon from its IconPagerAdapter.
 * Tapping a tab shows its page; the tab of the current page is selected.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	private final LinearLayout mTabLayout;
	private TeltevikDirectionalViewPager mViewPager;
	private TeltevikDirectionalViewPager.OnPageChangeListener mListener;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		// The scroll view's only child; WRAP_CONTENT width lets the row grow wider than the view
		// so it can be scrolled.
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(TeltevikDirectionalViewPager view) {
		mViewPager = view;
		view.addOnPageChangeListener(this);
		// Drops tabs left from an earlier pager, so a second setViewPager call does not append a
		// second row.
		mTabLayout.removeAllViews();
		// Throws ClassCastException if the pager's adapter does not implement IconPagerAdapter.
		IconPagerAdapter adapter = (IconPagerAdapter) view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A final copy of the loop index, so each click listener keeps its own page number.
			final int index = i;
			ImageView tab = new ImageView(getContext());
			tab.setImageDrawable(adapter.getIconDrawable(i));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Marks the pager's current page right away instead of waiting for a page change.
		selectTab(view.getCurrentItem());
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs setViewPager to have run first, or mViewPager is null.
		mViewPager.setCurrentItem(item);
		selectTab(item);
	}

	@Override
	public void setOnPageChangeListener(TeltevikDirectionalViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private void selectTab(int item) {
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			View tab = mTabLayout.getChildAt(i);
			tab.setSelected(i == item);
			if (i == item) {
				// Centres the tab in the view: with view width 300, tab left 400 and tab width
				// 100, the scroll x is 400 - (300 - 100) / 2 = 300, so the tab sits at 100..200 of
				// the visible area.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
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
		selectTab(position);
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
