package com.teltevik;

import android.text.TextWatcher;

/**
 * Marker type for the one watcher an editor adds or removes through ITeltevikTextEditor.
 */
interface ITeltevikTextWatcher extends TextWatcher 
{
}
