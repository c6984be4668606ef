/*
 * Mutable public holder pairing a clicked view with its position and action id; the constructor
 * takes the view first.
 */
package com.teltevik.quick.action;

import android.view.View;

public class QuickActionIconClickContext {
	public int pos;
	public int actionId;
	public View clickedOnActionItem;

	public QuickActionIconClickContext(View clickedOnActionItem, int pos,
			int actionId) {
		this.actionId = actionId;
		this.pos = pos;
		this.clickedOnActionItem = clickedOnActionItem;
	}
}
