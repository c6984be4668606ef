/*
 * Collects what one decode pass produces: the message being worked on, icon placements in the
 * order they were added, start and end ranges queued for deletion, and at most one error, where a
 * later setError replaces an earlier one. getIcons and getDeletes hand out the live lists, so
 * callers see later additions and can change them.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TeltevikDecoderResult
{
    private List<TeltevikDecoderIconData> mIconData = new ArrayList<TeltevikDecoderIconData>();
    private List<Pair<Integer, Integer>> mDeletes = new ArrayList<Pair<Integer, Integer>>();
    private Editable mMessage;
    private TeltevikDecoderError mError;

    public TeltevikDecoderResult(Editable message)
    {
        // A null error means the pass has not failed; setMessage may swap the message later.
        this.mMessage = message;
        this.mError = null;
    }

    public void setError(String message)
    {
        setError(message, null);
    }

    public void setError(String message, Exception exception)
    {
        mError = new TeltevikDecoderError(message, exception);
    }

    public TeltevikDecoderError getError()
    {
        return mError;
    }

    public void setMessage(Editable message)
    {
        this.mMessage = message;
    }

    public Editable getMessage()
    {
        return mMessage;
    }

    public void addIcon(int phraseStartIndex, int subphraseStartIndex, String replacementText, String phraseName, String iconId)
    {
        mIconData.add(new TeltevikDecoderIconData(phraseStartIndex, subphraseStartIndex, replacementText, phraseName, iconId));
    }

    @SuppressLint("NewApi")
    public void addDelete(int start, int end)
    {
        // Stores start and end exactly as given, with no ordering or range check.
        mDeletes.add(new Pair(start, end));
    }

    public List<TeltevikDecoderIconData> getIcons()
    {
        return mIconData;
    }

    public List<Pair<Integer, Integer>> getDeletes()
    {
        return mDeletes;
    }
}
