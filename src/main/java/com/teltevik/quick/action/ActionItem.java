package com.teltevik.quick.action;

import android.graphics.drawable.Drawable;

import com.teltevik.IconData;

/**
 * One item of a QuickAction: its id, title and/or icon, a tag for the click handler and the icon
 * data the locked icon helper checks.
 */
public class ActionItem {
	private final int actionId;
	private final String title;
	private final Drawable icon;
	private final Object tag;
	private final IconData iconData;
	private boolean sticky;

	/**
	 * All values are fixed here. Only sticky can vary, and it starts false.
	 */
	public ActionItem(int actionId, String title, Drawable icon, Object tag, IconData iconData) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
		this.tag = tag;
		this.iconData = iconData;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public Object getTag() {
		return tag;
	}

	public IconData getIconData() {
		return iconData;
	}

	/**
	 * A sticky item leaves the popup open after it is clicked.
	 */
	public boolean isSticky() {
		return sticky;
	}
}
