package com.teltevik;

import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Lets shared code reach the plain TextView behavior of the view it wraps, bypassing the Teltevik
 * overrides.
 */
interface ITeltevikTextEditor {

    boolean callSuperOnTextContextMenuItem(int id);

    boolean callSuperOnTouchEvent(MotionEvent event);

    boolean callSuperDispatchKeyEventPreIme(KeyEvent event);

    void callSuperSetSelection(int start, int stop);

    void callSuperSetSelection(int start);

    void callSuperExtendSelection(int index);

    void callSuperSelectAll();

    void callSuperRemoveTextChangedListener(TextWatcher watcher);

    void callSuperAddTextChangedListener(TextWatcher watcher);

    ITeltevikTextWatcher addTheTeltevikTextWatcher();

    ITeltevikTextWatcher removeTheTeltevikTextWatcher();


    /**
     * When justCallSuper is true, implementations set the text without Teltevik processing.
     */
    void setText(CharSequence text, boolean justCallSuper);

}
