/*
 * Wraps copied icon data so its Unicode text ends with the emoji variation selector code point
 * (hex FE0F), placed after one or two emoji code points.
 */
package com.teltevik;

/**
 * An emoji which Unicoderepresentation ends with the {@link #EMOJI_VARIENT_SELECTOR}
 * 
 */
public class EmojiWithVarientSelector extends IconData {
    static final int EMOJI_VARIENT_SELECTOR = Integer.parseInt("FE0F", 16);

    public EmojiWithVarientSelector(IconData iconData) {
        super(iconData);
    }

    @Override
    public String getUnicodeRepresentation() {
        // A first code point of -1 means there is no emoji, so there is no text to build.
        if (this.firstEmojiCodepoint == -1)
            return null;
        String emojiunicode;
        // With only a first code point the result has two code points (first, selector); with a
        // second one it has three (first, second, selector).
        if (this.secondEmojiCodepoint == -1)
            emojiunicode = new String(new int[] { this.firstEmojiCodepoint, EMOJI_VARIENT_SELECTOR }, 0, 2);
        else
            emojiunicode = new String(new int[] { this.firstEmojiCodepoint, this.secondEmojiCodepoint, EMOJI_VARIENT_SELECTOR }, 0, 3);

        return emojiunicode;
    }

}
