package com.teltevik;

import android.content.Context;
import android.text.Spannable;

import com.teltevik.data.TeltevikStatics;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;

public class Teltevik
{
    private static final String TAG = "Teltevik";

    private static boolean isInit = false;

    /**
     * Initialize Teltevik. Needs to be called before using any other Teltevik method.
     *
     * @param context
     */
    public static synchronized void init(Context context)
    {
        // A second call only logs and returns, so the context of the first call stays in use.
        if (isInit())
        {
            Log.i(TAG, "Not initializing Teltevik because it is already initialized");
            return;
        }
        android.util.Log.i(TAG, "Initializing Teltevik version 1.72");
        // The null check comes after the already-initialized check, so a null context is accepted
        // silently once init has succeeded.
        if (context == null)
        {
            throw new IllegalArgumentException("Context cannot be null");
        }
        TeltevikStatics.init(context, false);
        // Set only after TeltevikStatics.init returns, so a throwing init leaves isInit false and a
        // later call retries.
        isInit = true;
    }

    /**
     * Returns whether Teltevik has been initialized
     *
     * @return is Teltevik initialized?
     */
    public static boolean isInit() { return isInit; }

    /**
     * Closes opened popups/dialogs of Teltevik
     *
     * @return true if something that was closed
     */
    public static boolean closeAllOpenedPopups()
    {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        try
        {
            // The non-short-circuit | makes both kinds of popup get dismissed even when the first
            // call already returned true.
            return QuickAction.dismissAllOpenedQuickActions() | TeltevikEmoticonsButtonMaker.dismissAllOpenedButtonPopups();
        } catch (Exception e)
        {
            // Any exception is logged and reported as nothing closed, so callers never see it.
            Log.e(true, TAG, "Caught an Exception in closeAllOpenedPopups", e);
        }
        return false;
    }

    /**
     * Reverses the replacement of words to icons, that is replaces icons with the text they are supposed to be there.
     * Use this function when getting the text from the EditText or TextView to send it. This way the receiver would get
     * the text of the phrase the icon is supposed to be.
     *
     * @param context
     * @param text
     *            the text to reverse.
     * @return the original string that was sent (with the phrases of the icons).
     */
    public static String getOriginalString(final Context context, String text)
    {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return TeltevikIconConverter.getOriginalString(context, text);
    }

    /**
     * Encodes the message - the message of an EditText or TextView containing Teltevik icons and returns an
     * encoded string that can be sent to the recipient.
     * NOTE, DO NOT CALL THIS METHOD FOR EVERY CHARACTER WRITTEN IN THE EDITTEXT. IT WILL LEAD TO ENCODING ALREADY
     * ENCODED TEXT. WHEN SENDING THE MESSAGE, GET ALL THE MESSAGE ONCE AND ENCODE IT
     * @param textWithIcons - the text of an EditText containing Teltevik icons.
     * @return the encoded text as one string
     */
    public static String encodeMessage(Spannable textWithIcons)
    {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return TeltevikIconConverter.encodeMessage(textWithIcons);
    }
}
