/*
 * Holds one icon found while decoding: the start indexes of its phrase and subphrase, the text to
 * insert, the phrase name and the icon id, as public mutable fields.
 */
package com.teltevik;

class TeltevikDecoderIconData
{
    public int phraseStartIndex;
    public int subphraseStartIndex;
    public String replacementText;
    public String phraseName;
    public String iconId;

    public TeltevikDecoderIconData(int phraseStartIndex, int subphraseStartIndex, String replacementText, String phraseName, String iconId)
    {
        this.phraseStartIndex = phraseStartIndex;
        this.subphraseStartIndex = subphraseStartIndex;
        this.replacementText = replacementText;
        this.phraseName = phraseName;
        this.iconId = iconId;
    }
}
