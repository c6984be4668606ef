/*
 * Callback contract that receives an icon-info span to display.
 */
package com.teltevik;

interface IIconInfoDisplayer {
	void displayIconInfo(TeltevikIconInfoSpan span);
}
