/*
 * Collects a decoder's output: the message text, one icon record per addIcon call, one start/end
 * pair per addDelete call, and at most one error. Both lists keep insertion order and are returned
 * as the live lists, so callers can change them. getError is null until setError is called.
 */
package com.teltevik;

import android.text.Editable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TeltevikDecoderResult {
    private List<TeltevikDecoderIconData> mIconData = new ArrayList<TeltevikDecoderIconData>();
    /**
     * Each pair is (startIndex, endIndex) exactly as given; no range or order check happens here.
     */
    private List<Pair<Integer, Integer>> mDeletes = new ArrayList<Pair<Integer, Integer>>();

    private Editable mMessage;
    private TeltevikDecoderError mError;

    public TeltevikDecoderResult(Editable message) {
        mMessage = message;
        mError = null;
    }

    public void setError(String errorMessage) {
        this.setError(errorMessage, null);
    }

    public void setError(String errorMessage, Exception exception) {
        // A later call replaces any earlier error; only the last one is kept.
        mError = new TeltevikDecoderError(errorMessage, exception);
    }

    public TeltevikDecoderError getError() {
        return mError;
    }

    public void setMessage(Editable message) {
        mMessage = message;
    }

    public Editable getMessage() {
        return mMessage;
    }

    public void addIcon(int phraseStartIndex, int subphraseStartIndex, String replacementText, String phraseName, IconData icon, ITeltevikImageSpan.IconSelectionOrigin selectionOrigin) {
        // Arguments go into the record unchanged, in the same order.
        mIconData.add(new TeltevikDecoderIconData(phraseStartIndex, subphraseStartIndex, replacementText, phraseName, icon, selectionOrigin));
    }

    public void addDelete(int startIndex, int endIndex) {
        mDeletes.add(new Pair<Integer, Integer>(startIndex, endIndex));
    }
    
    public List<TeltevikDecoderIconData> getIcons() {
        return mIconData;
    }

    public List<Pair<Integer, Integer>> getDeletes() {
        return mDeletes;
    }
}
