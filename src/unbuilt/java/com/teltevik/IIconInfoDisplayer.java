/*
 * Shows an icon's info span for its text container.
 */
package com.teltevik;

public interface IIconInfoDisplayer {
    void displayIconInfo(TeltevikInternalIconInfoSpan iconInfoSpan, ITeltevikTextContainer textContainer);
}
