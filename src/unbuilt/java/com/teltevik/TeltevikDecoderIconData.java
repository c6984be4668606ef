/*
 * Plain holder for one icon found by the decoder. It records where its phrase and subphrase start,
 * the text it replaces, the phrase name, the icon and how it was selected. Fields are public and
 * mutable.
 */
package com.teltevik;

class TeltevikDecoderIconData {

    public int phraseStartIndex;
    public int subphraseStartIndex;
    public String replacementText;
    public String phraseName;
    public IconData icon;
    public ITeltevikImageSpan.IconSelectionOrigin selectionOrigin;

    public TeltevikDecoderIconData(int phraseStartIndex, int subphraseStartIndex, String replacementText, String phraseName, IconData icon, ITeltevikImageSpan.IconSelectionOrigin selectionOrigin) {
        this.phraseStartIndex = phraseStartIndex;
        this.subphraseStartIndex = subphraseStartIndex;
        this.replacementText = replacementText;
        this.phraseName = phraseName;
        this.icon = icon;
        this.selectionOrigin = selectionOrigin;
    }

    @Override
    public String toString() {
        // Null fields print as "null" through string concatenation, so this never throws for
        // missing values.
        String str = "TeltevikDecoderIconData. " +
                "phraseStartIndex: " + phraseStartIndex + ". " +
                "subphraseStartIndex: " + subphraseStartIndex + ". " +
                "replacementText: " + replacementText + ". " +
                "phraseName: " + phraseName + ". " +
                "icon: " + icon + ". " +
                "selection origin: " + selectionOrigin;
        return str;
    }
}
