package com.teltevik.viewpagerindicator;

import android.graphics.drawable.Drawable;

/**
 * A pager adapter whose pages each have an icon, shown on the page's tab by TabPageIndicator.
 */
public interface IconPagerAdapter {

	/**
	 * Returns the icon for the page at index, from 0 to getCount() - 1; it is shown on that page's
	 * tab.
	 */
	Drawable getIconDrawable(int index);

	int getCount();
}
