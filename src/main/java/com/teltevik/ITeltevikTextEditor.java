package com.teltevik;

import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Bridges an edit view to its superclass methods so wrappers can bypass overridden selection,
 * touch, key and watcher behavior. The add/remove pair returns the Teltevik watcher involved.
 */
interface ITeltevikTextEditor 
{
	boolean callSuperOnTextContextMenuItem(int id);

	boolean callSuperOnTouchEvent(MotionEvent event);
	
	boolean callSuperDispatchKeyEventPreIme(KeyEvent event);
	
	void callSuperSetSelection(int selStart, int stop);
	
	void callSuperSetSelection(int index);
	
	void callSuperExtendSelection(int index);
	
	void callSuperSelectAll();
	
	void callSuperRemoveTextChangedListener(TextWatcher watcher);
	
	void callSuperAddTextChangedListener(TextWatcher watcher);
	
	ITeltevikTextWatcher addTheTeltevikTextWatcher();
	
	ITeltevikTextWatcher removeTheTeltevikTextWatcher();
}
