package com.teltevik.viewpagerindicator;

import android.support.v4.view.TeltevikDirectionalViewPager;

/**
 * A view that shows which page of a TeltevikDirectionalViewPager is current and lets the user
 * pick one. It listens to the pager and passes the pager's page changes on to its own listener.
 */
public interface PageIndicator extends TeltevikDirectionalViewPager.OnPageChangeListener {

	void setViewPager(TeltevikDirectionalViewPager view);

	void setCurrentItem(int item);

	/**
	 * Receives every page change the indicator gets from the pager, passed on unchanged.
	 */
	void setOnPageChangeListener(TeltevikDirectionalViewPager.OnPageChangeListener listener);
}
