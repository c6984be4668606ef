/*
 * Holds four package-private ints set by the constructor: item width, item height and the
 * horizontal and vertical margins, with no validation.
 */
package com.teltevik.quick.action;

public class GridItemDimensions {
	int itemWidth;
	int itemHeight;
	int leftRightMargin;
	int topBottomMargin;
	public GridItemDimensions(int itemWidth, int itemHeight, int leftRightMargin, int topBottomMargin) {
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.leftRightMargin = leftRightMargin;
		this.topBottomMargin = topBottomMargin;
	}
}
