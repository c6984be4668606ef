/*
 * A PopupWindow subclass that only forwards its content view, size and focusability to the
 * platform constructor.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.PopupWindow;

@SuppressLint("ViewConstructor")
public class TeltevikTutorialPopupWindow extends PopupWindow {
	public TeltevikTutorialPopupWindow(View contentView, int width, int height, boolean focusable){
		super(contentView,width,height,focusable);
	}
}
