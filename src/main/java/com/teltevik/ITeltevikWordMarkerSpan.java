package com.teltevik;

import android.widget.EditText;

/**
 * Define how a special kind of ImageSpan which is attached to a word should behave
 * 
 */
public interface ITeltevikWordMarkerSpan {
    /**
     * Can either set the span on selected or unselect
     * 
     * @param v
     *            The text view used for selection
     * @param selected
     *            <code>true</code> to select else unselect
     */
    void setSelected(EditText v, boolean selected);
}
