package com.teltevik;

import android.content.Context;

import com.teltevik.data.Phrase;

/**
 * A factory for creating image spans
 * 
 */
public interface IImageSpanFactory {
    /**
     * The two color arguments are the font colors used for disabled and enabled Teltevik text.
     */
    TeltevikImageSpan createImageSpan(Object source, Phrase phrase, ITeltevikImageSpan.IconSelectionOrigin origin, Context context, int disabledTeltevikFontColor, 
            int enabledTeltevikFontColor, IIconInfoDisplayer iconInfoDisplayer);
}
