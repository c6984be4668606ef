package com.teltevik.quick.action;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of QuickAction: holds the PopupWindow that shows the root view and closes on a touch
 * outside it.
 */
public class PopupWindows {
	protected Context mContext;
	protected PopupWindow mWindow;
	protected View mRootView;
	protected WindowManager mWindowManager;

	public PopupWindows(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);

		// ACTION_OUTSIDE arrives only because preShow makes the window outside-touchable.
		// Returning true consumes that touch.
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Prepares the window for showing the root view set by setContentView.
	 */
	protected void preShow() {
		// setContentView must be called before showing.
		if (mRootView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		// A background is needed for the window to receive outside touches.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		// Both sizes wrap the root view's content.
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		// Not focusable: the edit text keeps the focus and the keyboard, and its
		// dispatchKeyEventPreIme closes the popup on back.
		mWindow.setFocusable(false);
		mWindow.setOutsideTouchable(true);
		// Sets the root view again, so the window shows the current mRootView after the settings
		// above.
		mWindow.setContentView(mRootView);
	}

	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public boolean isShowing() {
		return mWindow.isShowing();
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
