package com.teltevik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Editable.Factory;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Pair;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPrivateConfig.IconEncodingMethod;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.data.Phrase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class TeltevikIconConverter {
    private final static String TAG = "TeltevikIconConverter";
    private final static int INDEX_NOT_FOUND = -1;
    private final static int ENCODING_RADIX = 4;
    private final static int BASE_ID_SEQUENCE_LENGTH = 6;
    private final static String START_SUBPHRASE_DELIMITER = "\u200B";
    private final static String END_SUBPHRASE_DELIMITER = "\u200B";
    private final static String END_PHRASE_DELIMITER = "\u200B";
    private final static String UPGRADE_MESSAGE_STRING = "\uFEFF\uFEFF";
    private final static char UNICODE0 = 0x200B;
    private final static char UNICODE1 = 0x200C;
    private final static char UNICODE2 = 0x200D;
    private final static char UNICODE3 = 0xFEFF;
    private final static char[] unicodeChars = { UNICODE0, UNICODE1, UNICODE2, UNICODE3 };

    static String encodeMessage(Spannable original) {
        long startTime = System.currentTimeMillis();
        String result = null;
        if (TeltevikPrivateConfig.getInstance().iconEncodingMethod == IconEncodingMethod.Url) {
            result = replaceTeltevikIconsWithTextEncodedInUrl(original);
        } else if (TeltevikPrivateConfig.getInstance().iconEncodingMethod == IconEncodingMethod.Invisible) {
            result = replaceTeltevikIconsWithTextEncodedAsInvisible(original);
        } else {
            Log.e(true, TAG, "received illegal encoding method: " + TeltevikPrivateConfig.getInstance().iconEncodingMethod);
        }
        if (AnalyticsReporter.isInitialized()) {
            AnalyticsReporter.ReportTiming(Verbosity.Statistical, startTime, "Performance", "Encode Message - " + TeltevikPrivateConfig.getInstance().iconEncodingMethod, String.valueOf(original.length()), TAG, "num chars");
        }
        return result;
    }

    static void decodeMessage(Context context,  Editable text, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser dataParser, boolean isFromSmiliesButton) {

        if (suggestionDisplayer == null) {
            // remove all edit text specific spans
            removeAllEditTextSpecificSpans(text);
        }

        if (iconInfoDisplayer == null) {
            // remove all text view specific spans
            removeAllTextViewSpecificSpans(text);
        }

        TeltevikDecoderResult resultInvisible = null;
        TeltevikDecoderResult resultUrl = null;

        // Try to decode the text
        resultInvisible = insertTeltevikIconsToTextEncodedAsInvisible(context, text, suggestionDisplayer, iconInfoDisplayer, dataParser, isFromSmiliesButton);
        resultUrl = insertTeltevikIconsToTextEncodedInUrl(context, text, suggestionDisplayer, iconInfoDisplayer, dataParser, isFromSmiliesButton);

        // If there's an error in both decodings, report!
        if ((resultInvisible.getError() != null) && (resultUrl.getError() != null)) {
            Log.e(true, TAG, "Could not decode message: " + text);
        }

        String[] autoReplacePhrases = TeltevikPrivateConfig.getInstance().autoReplaceEmoticonShortcutsInTextView;
        // If there are icons that need to be auto-replaced in the TextView, do that now
        if ((iconInfoDisplayer != null) && TeltevikPrivateConfig.getInstance().shouldAutoReplaceEmoticonsInTextView && (autoReplacePhrases != null) && (autoReplacePhrases.length > 0)) {
            HashSet<String> autoReplaceIgnoreWordsSet = new HashSet<String>();
            String[] autoReplaceIngnoreWords = TeltevikPrivateConfig.getInstance().autoReplaceIgnoreWords;
            if ((autoReplaceIngnoreWords != null) && (autoReplaceIngnoreWords.length > 0)) {
                autoReplaceIgnoreWordsSet = new HashSet<String>(Arrays.asList(autoReplaceIngnoreWords));
            }

            TeltevikMarkerInserter.addSuggestionMarkersToText(text, new HashSet<String>(Arrays.asList(autoReplacePhrases)), autoReplaceIgnoreWordsSet, dataParser);

            // Go over the suggestion spans in the text if there are any
            TeltevikSuggestionSpan[] suggestionSpans = text.getSpans(0, text.length(), TeltevikSuggestionSpan.class);
            if ((suggestionSpans != null) && (suggestionSpans.length > 0)) {
                for (TeltevikSuggestionSpan suggestionSpan : suggestionSpans) {
                    // If it's an ignore span, we can skip it
                    if (suggestionSpan.isIgnoreSpan() ) {
                        continue;
                    }

                    // Change the suggestion span to an icon span
                    int start = text.getSpanStart(suggestionSpan);

                    Phrase suggestionSpanPhrase = suggestionSpan.getPhrase();
                    List<IconData> iconsForReplacement = TeltevikPhraseReplacementData.getListOfIconsForPhrase(suggestionSpanPhrase, TeltevikPrivateConfig.getInstance().autoReplaceEmoticonsInTextViewDefaultIconsFamily, dataParser);

                    if (iconsForReplacement == null || iconsForReplacement.isEmpty()) {
                        if (dataParser.getKeywordsVersion().equalsIgnoreCase("0.0")) {
                            Log.w(false, TAG, "Autoreplacement: No icons for replacement of phrase: " + suggestionSpanPhrase + ". Map version: " + dataParser.getKeywordsVersion());
                        } else {
                            Log.w(true, TAG, "Autoreplacement: No icons for replacement of phrase: " + suggestionSpanPhrase + ". Map version: " + dataParser.getKeywordsVersion());
                        }
                    } else {
                        IconData iconData = iconsForReplacement.get(0);
                        Log.i(TAG, "Autoreplacing phrase: " + suggestionSpanPhrase + " with icon: " + iconData.getFileName());
                        insertTeltevikIconToText(context, text, iconData, start, suggestionSpanPhrase.getName(), suggestionSpanPhrase.getPartToReplace(), suggestionDisplayer, iconInfoDisplayer, dataParser, isFromSmiliesButton, false);
                    }
                    text.removeSpan(suggestionSpan);
                }
            }
        }

        AnalyticsReporter.isInitialized();
    }

    static void insertTeltevikIconToText(Context context, Spannable text, TeltevikSuggestionSpan suggestionSpan, IconData iconData, ITeltevikDataParser dataParser, boolean isFromSmiliesButton) {
        String phraseName = suggestionSpan.getPhrase().getName();
        String replacementText = suggestionSpan.getPhrase().getPartToReplace();
        int[] rangeForReplacement = {text.getSpanStart(suggestionSpan), text.getSpanEnd(suggestionSpan)};
        int startOfReplacementText = rangeForReplacement[0];
        ISuggestionDisplayer suggestionDisplayer = suggestionSpan.getSuggestionDisplayer();
        insertTeltevikIconToText(context, text, iconData, startOfReplacementText, phraseName, replacementText, suggestionDisplayer, null, dataParser, isFromSmiliesButton, false);
    }

    static void insertTeltevikIconToText(Context context, Spannable text, IconData iconData, int startOfReplacementText, String phraseName, String replacementText, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser dataParser, boolean isFromSmiliesButton, boolean addSuggestionSpan) {

        long startTime = System.currentTimeMillis();

        int end = startOfReplacementText + replacementText.length();

        if (suggestionDisplayer != null && addSuggestionSpan) {
            // create a new suggestion span that will indicate that the user replaced this suggestion
            Phrase suggestedPhrase = new Phrase(phraseName, replacementText);
            TeltevikSuggestionSpan replacedSuggestionSpan = new TeltevikSuggestionSpan(suggestedPhrase, suggestionDisplayer);
            text.setSpan(replacedSuggestionSpan, startOfReplacementText, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (iconInfoDisplayer != null) {
            // create an icon info span for the replaced text
            Phrase iconPhrase = new Phrase(phraseName, replacementText);
            TeltevikIconInfoSpan iconInfoSpan = new TeltevikIconInfoSpan(iconPhrase, iconData, iconInfoDisplayer);
            text.setSpan(iconInfoSpan, startOfReplacementText, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TeltevikWordMarkerSpan[] badChoiceSpans = text.getSpans(startOfReplacementText, end, TeltevikWordMarkerSpan.class);
        TeltevikImageSpan[] teltevikImageSpans = text.getSpans(startOfReplacementText, end, TeltevikImageSpan.class);
        // Remove any intersecting bc spans or image spans if there are any
        if (badChoiceSpans != null && badChoiceSpans.length > 0) {
            for (TeltevikWordMarkerSpan badChoiceSpan : badChoiceSpans) {
                // If the bc span is only adjacent to the icon span - it can stay there
                // Otherwise, since the user replaced the whole selection, he can't replace a part of it.
                // (So two different icons can cover the selection)
                if (!Utils.isSpanAdjacentToRange(text, startOfReplacementText, end, badChoiceSpan)) {
                    text.removeSpan(badChoiceSpan);
                }
            }
        }

        if (teltevikImageSpans != null && teltevikImageSpans.length > 0) {
            for (TeltevikImageSpan teltevikImageSpan : teltevikImageSpans) {
                // If the icon is only adjacent to the new icon - it can stay there
                // Otherwise, since the user replaced the whole selection, he can't replace a part of it.
                // (So two different icons can cover the selection)
                if (!Utils.isSpanAdjacentToRange(text, startOfReplacementText, end, teltevikImageSpan)) {
                    text.removeSpan(teltevikImageSpan);
                }
            }
        }

        TeltevikImageSpan spannableToInsert = null;

        AnalyticsReporter.isInitialized();

        // do icon replacement
        startTime = System.currentTimeMillis();
        Drawable drawableForReplacement = null;

        AnalyticsReporter.isInitialized();

        startTime = System.currentTimeMillis();
        // If there's a suggestion displayer, we assume this is the EditText
        if (suggestionDisplayer != null) {
            drawableForReplacement = TeltevikDrawablesCache.getDrawable(iconData.getFileName(), TeltevikPrivateConfig.getInstance().iconInEditTextWidth, TeltevikPrivateConfig.getInstance().iconInEditTextHeight, false, "Text view or edit text");
        }
        else if (iconInfoDisplayer != null) {
            drawableForReplacement = TeltevikDrawablesCache.getDrawable(iconData.getFileName(), TeltevikPrivateConfig.getInstance().iconInTextViewWidth, TeltevikPrivateConfig.getInstance().iconInTextViewHeight, false, "Text view or edit text");
        }
        else {
            // We don't want to get here. If both displayers are null, we should remove the spans before inserting any icons
            Log.e(true, TAG, "Adding icon to text where both suggestion displayer and icon info displayer are null");
            return;
        }

        if (drawableForReplacement == null) {
            Log.e(true, TAG, "Icon does not exist on the device, so not inserting icon to text. Icon name: " + iconData.getFileName() + ". Phrase name: " + phraseName + "Map version: " + dataParser.getKeywordsVersion());
            return;
        }

        AnalyticsReporter.isInitialized();

        spannableToInsert = new TeltevikImageSpan(drawableForReplacement, iconData.getCode(text.subSequence(startOfReplacementText, end).toString(), phraseName), isFromSmiliesButton);

        startTime = System.currentTimeMillis();
        // insert the icon
        text.setSpan(spannableToInsert, startOfReplacementText, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AnalyticsReporter.isInitialized();

        if ( AnalyticsReporter.isInitialized() ) {
            AnalyticsReporter.ReportTiming(Verbosity.Statistical, startTime, "Performance", "Insert Icons", String.valueOf(text.length()), TAG, "num chars");
        }
    }

    /**
     * Encodes teltevik data in the message as a url appended to the text.
     */
    private static String replaceTeltevikIconsWithTextEncodedInUrl(Spannable original) {
        TeltevikDecoderResult resultWithTeltevikUrl = encodeInternal(original);

        String textAfterEncode = encodeTeltevikMessage(resultWithTeltevikUrl);
        return textAfterEncode;
    }

    private static String replaceTeltevikIconsWithTextEncodedAsInvisible(Spannable original) {
        // Encode the message with invisible unicode sequences
        TeltevikDecoderResult resultWithTeltevikInvisible = encodeInternal(original);
        String textAfterEncode = encodeTeltevikMessageV2(resultWithTeltevikInvisible);
        return textAfterEncode;
    }

    private static TeltevikDecoderResult encodeInternal(Spannable original) {
        String origString = original.toString();
        TeltevikDecoderResult result = new TeltevikDecoderResult(Factory.getInstance().newEditable(origString));
        TeltevikImageSpan[] teltevikSpans = original.getSpans(0, original.length(), TeltevikImageSpan.class);
        // If there's no teltevik spans, return the message as is.
        if ((teltevikSpans == null) || (teltevikSpans.length == 0)) {
            return result;
        }

        // Sort the spans according to the order they appear in the text so we insert the phrases in the correct order
        Arrays.sort(teltevikSpans, new SpanStartSorter(original));

        for (TeltevikImageSpan teltevikImageSpan : teltevikSpans) {
            int start = original.getSpanStart(teltevikImageSpan);
            int end = original.getSpanEnd(teltevikImageSpan);
            int[] replacementRange = {start, end};

            start = replacementRange[0];
            end = replacementRange[1];
            String span = teltevikImageSpan.getIconCode();
            String phraseInICon = IconData.getPhraseNameFromCode(span);
            String iconId = IconData.getIconIdFromCode(span);
            String replacedPart = original.subSequence(start, end).toString();

            int indexOfReplacmentPartInPhrase = phraseInICon.toLowerCase(Locale.US).indexOf(replacedPart.toLowerCase(Locale.US));

            result.addIcon(start - indexOfReplacmentPartInPhrase, start, replacedPart, phraseInICon, iconId);
        }

        return result;
    }

    @SuppressLint("NewApi")
    private static TeltevikDecoderResult insertTeltevikIconsToTextEncodedInUrl(Context context, Editable text, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser dataParser, boolean isFromSmiliesButton) {
        // The old method of encoding teltevik icons was by appending a url to the text.
        // If there is no url part to the text, it will return quickly.
        TeltevikDecoderResult decodeResult = decodeTeltevikMessage(text, null);
        // If there is an error, it means we should stop here
        if (decodeResult.getError() != null) {
            Log.w(false, TAG, decodeResult.getError().message, decodeResult.getError().exception);
            return decodeResult;
        }

        decodeInternal(context, text, suggestionDisplayer, iconInfoDisplayer, dataParser, isFromSmiliesButton, decodeResult);
        return decodeResult;
    }

    private static TeltevikDecoderResult insertTeltevikIconsToTextEncodedAsInvisible(Context context, Editable text, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser dataParser, boolean isFromSmiliesButton) {
        // The new method of encoding teltevik icons is by surrounding the text with a special sequence and encoding some data about the icons, the phrase and the linked text in this special sequence
        // If there is no such sequence it will abort automatically (and fast), if there is one it will continue the decoding.
        TeltevikDecoderResult decodeResult = decodeTeltevikMessageV2(text, null);

        // If there is an error, it means we should stop here
        if (decodeResult.getError() != null) {
            Log.w(false, TAG, decodeResult.getError().message, decodeResult.getError().exception);
            return decodeResult;
        }

        decodeInternal(context, text, suggestionDisplayer, iconInfoDisplayer, dataParser, isFromSmiliesButton, decodeResult);
        return decodeResult;
    }
    private static void decodeInternal(Context context, Editable text, ISuggestionDisplayer suggestionDisplayer , IIconInfoDisplayer iconInfoDisplayer, ITeltevikDataParser dataParser, boolean isFromSmiliesButton, TeltevikDecoderResult decodeResult) {

        // We received a message with data that should be removed.
        if ((decodeResult.getDeletes() != null) && (!decodeResult.getDeletes().isEmpty())) {
            for (Pair<Integer,Integer> delete : decodeResult.getDeletes()) {
                text.delete(delete.first, delete.second);
            }
        }
        HashMap<String, IconData> iconCodesToIconData = dataParser.getIconCodesToIconData();

        // Now add the actual icons
        for (TeltevikDecoderIconData decodedIcon : decodeResult.getIcons()) {
            int subphrasestart = decodedIcon.subphraseStartIndex;
            String replacementText = decodedIcon.replacementText;
            int end = subphrasestart + replacementText.length();

            String iconId = decodedIcon.iconId;
            Boolean shouldInsertIcon = true;

            // We want to remove the un-relevant spans from this range..
            TeltevikImageSpan[] oldTeltevikSpans = text.getSpans(subphrasestart, end, TeltevikImageSpan.class);
            for (TeltevikImageSpan oldTeltevikImageSpan : oldTeltevikSpans) {
                // If there's an old span that we should not just delete - then we must not insert any icon
                if ((text.getSpanStart(oldTeltevikImageSpan) < subphrasestart) || ((text.getSpanEnd(oldTeltevikImageSpan)) > end)) {
                    shouldInsertIcon = false;
                    break;
                } else {
                    // If the old span is completely within the phrase we received - we should just remove it
                    text.removeSpan(oldTeltevikImageSpan);
                }
            }

            if (shouldInsertIcon) {
                IconData iconFromId = iconCodesToIconData.get(IconData.getCodeFromName(iconId));
                // If the map of the keywords does not contain the icon id
                if (iconFromId == null) {
                    Log.w(false, TAG, "received icon id which is not present in the map: " + iconId + " Map version: "  + dataParser.getKeywordsVersion());
                    // If the icon already exists on the device, just let it be. If it gets unloaded, it will try again to load it. (Kinda "lazy" approach)
                    if (!TeltevikDrawablesCache.doesDrawableExist(iconId)) {
                        Log.i(TAG, "The icon doesn't exist on the device, so not inserting an icon..");
                        continue;
                    } else {
                        Log.i(TAG, "The icon exists on the device, so it will be displayed (if the icon is still on the device when its time to display)");
                        // Create the icon from the icon id and continue with the code
                        iconFromId = new IconData(iconId);
                    }
                }

                insertTeltevikIconToText(context, text, iconFromId, subphrasestart, decodedIcon.phraseName, replacementText, suggestionDisplayer, iconInfoDisplayer, dataParser, isFromSmiliesButton, true);
            }
        }

        AnalyticsReporter.isInitialized();
    }

    private static String encodeTeltevikMessage(TeltevikDecoderResult decoderResult) {

        String result = "";
        String origString = decoderResult.getMessage().toString();

        // If there are no icons, return without adding data on the message
        if (decoderResult.getIcons().isEmpty()) {
            return origString;
        }

        Uri uri = Uri.parse(TeltevikPrivateConfig.getInstance().upgradeUrl);
        Uri.Builder uriBuilder = uri.buildUpon();
        int i = 0;

        for (TeltevikDecoderIconData teltevikIconData : decoderResult.getIcons()) {
            int subphrasestart = teltevikIconData.subphraseStartIndex;
            String replacementText = teltevikIconData.replacementText;
            int end = subphrasestart + replacementText.length();
            int replacedPartlength = end - subphrasestart;

            String suffix = Integer.toString(i);
            uriBuilder.appendQueryParameter("si" + suffix, Integer.toString(subphrasestart));
            uriBuilder.appendQueryParameter("l" + suffix, Integer.toString(replacedPartlength));

            String phrasename = teltevikIconData.phraseName;
            String iconId = teltevikIconData.iconId;

            if (!(phrasename.equalsIgnoreCase(replacementText))) {
                uriBuilder.appendQueryParameter("pn" + suffix, phrasename);
            }

            uriBuilder.appendQueryParameter("id" + suffix, iconId);
            i++;
        }

        uriBuilder.appendQueryParameter("v", "1.72");
        uriBuilder.appendQueryParameter("ml", Integer.toString(origString.length()));

        result = origString + UNICODE3 + UNICODE3 + TeltevikPrivateConfig.getInstance().upgradeMessage + uriBuilder.build().toString() + UNICODE3 + UNICODE3;

        return result;
    }

    private static String encodeTeltevikMessageV2(TeltevikDecoderResult decoderResult) {
        String result = decoderResult.getMessage().toString();

        // If there are no icons, return without adding data on the message
        if (decoderResult.getIcons().isEmpty()) {
            return result;
        }

        // Keep track of the number of chars inserted to move the indices
        int insertedChars = 0;

        // Insert icon ids
        for (TeltevikDecoderIconData teltevikIconData : decoderResult.getIcons()) {
            String phrasename = teltevikIconData.phraseName;
            String partToReplace = teltevikIconData.replacementText;

            Long currentIconId = TeltevikPhraseReplacementData.getDataParser().getIconIdByName(teltevikIconData.iconId);

            // The teltevik icon is not located in the dawnbox data
            if (currentIconId == null) {
                Log.e(true, TAG, "No icon id found for icon: " + teltevikIconData);
                continue;
            }

            String base4String = Long.toString(currentIconId, ENCODING_RADIX);

            // The sequence length, including the length prefix char, and the prefix that encodes it
            int baseId  = BASE_ID_SEQUENCE_LENGTH;
            String baseIdPrefix = "0";

            // If the icon id does not fit the BASE_ID_SEQUENCE_LENGTH chars, we will add a prefix to the sequence and increase the baseId
            if (base4String.length() < BASE_ID_SEQUENCE_LENGTH) {
                baseId = BASE_ID_SEQUENCE_LENGTH;
                baseIdPrefix = "0";
            } else if (base4String.length() < BASE_ID_SEQUENCE_LENGTH * 2) {
                baseId = BASE_ID_SEQUENCE_LENGTH * 2;
                baseIdPrefix = "1";
            } else if (base4String.length() < BASE_ID_SEQUENCE_LENGTH * 3) {
                baseId = BASE_ID_SEQUENCE_LENGTH * 3;
                baseIdPrefix = "2";
            } else if (base4String.length() < BASE_ID_SEQUENCE_LENGTH * 4) {
                baseId = BASE_ID_SEQUENCE_LENGTH * 4;
                baseIdPrefix = "3";
            } else {
                Log.e(true, TAG, "Id is too long: " + base4String);
            }

            for (int i = base4String.length(); i < (baseId  - 1); i++) {
                base4String = '0' + base4String;
            }


            base4String = baseIdPrefix + base4String;
            base4String = base4String.replace('0', UNICODE0);
            base4String = base4String.replace('1', UNICODE1);
            base4String = base4String.replace('2', UNICODE2);
            base4String = base4String.replace('3', UNICODE3);

            result = insertToString(result, base4String, teltevikIconData.phraseStartIndex + insertedChars);
            insertedChars += base4String.length();

            result = insertToString(result, START_SUBPHRASE_DELIMITER, teltevikIconData.subphraseStartIndex + insertedChars);
            insertedChars += START_SUBPHRASE_DELIMITER.length();

            result = insertToString(result, END_SUBPHRASE_DELIMITER, teltevikIconData.subphraseStartIndex + insertedChars + partToReplace.length());
            insertedChars += END_SUBPHRASE_DELIMITER.length();

            result = insertToString(result, END_PHRASE_DELIMITER, teltevikIconData.phraseStartIndex + insertedChars + phrasename.length());
            insertedChars += END_PHRASE_DELIMITER.length();
        }

        return result;
    }

    private static String insertToString(String string, String stringToInsert, int position) {
        String sub1 = string.substring(0, position);
        String sub2 = string.substring(position);

        string = sub1 + stringToInsert + sub2;
        return string;
    }

    private static TeltevikDecoderResult decodeTeltevikMessageV2(Editable linkText, TeltevikDecoderResult result) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        if (result == null) {
            result = new TeltevikDecoderResult(linkText);
        }

        while (true) {
            // Update the editable - it may have changed after a previous iteration
            linkText = Factory.getInstance().newEditable(result.getMessage());

            String linkString = linkText.toString();
            // Find the first icon id sequence start
            int startSequence = indexOfSequenceStart(linkString);

            // If the index was not found - we have parsed all the icons so exit the loop
            if (startSequence < 0) {
                break;
            }

            // Get the value of the icon id sequence start character
            String sequenceIdLengthString = linkString.substring(startSequence, startSequence + 1);
            Integer sequenceId = parseUnicodeCharsToInt(result, sequenceIdLengthString);
            // If there is a mini sequence value of 0, we want the sequence value length to be the default. If it's 1, then it will be BASE_ID_SEQUENCE_LENGTH * 2, etc.
            sequenceId = sequenceId + 1;
            int sequenceValue = BASE_ID_SEQUENCE_LENGTH * sequenceId;


            int endSequence = startSequence + sequenceValue;

            if (linkString.length() < (endSequence)) {
                result.setError("Received editable with sequence end out of the string: " + linkText.toString());
                break;
            }

            String idValueString = linkString.substring(startSequence + 1, endSequence);
            long length = parseUnicodeCharsToInt(result, idValueString);

            if (result.getError() != null) {
                break;
            }

            if (length < 0) {
                result.setError("Length < 0:" + linkText);
                break;
            }

            int startPhrase = startSequence;


            linkText = linkText.delete(startSequence, endSequence);
            result.addDelete(startSequence, endSequence);

            startSequence = linkText.toString().indexOf(START_SUBPHRASE_DELIMITER, startPhrase);

            if (startSequence == INDEX_NOT_FOUND) {
                result.setError("Could not find startSubphrase:" + linkText);
                break;
            }

            linkText = linkText.delete(startSequence, startSequence + 1);
            result.addDelete(startSequence, startSequence + 1);


            endSequence = linkText.toString().indexOf(END_SUBPHRASE_DELIMITER, startSequence);

            if (endSequence == INDEX_NOT_FOUND) {
                result.setError("Could not find endSubphrase:" + linkText);
                break;
            }

            linkText = linkText.delete(endSequence, endSequence + 1);
            result.addDelete(endSequence, endSequence + 1);

            int endPhrase = linkText.toString().indexOf(END_PHRASE_DELIMITER, endSequence);

            if (endPhrase == INDEX_NOT_FOUND) {
                result.setError("Could not find endPhrase:" + linkText);
                break;
            }

            linkText = linkText.delete(endPhrase, endPhrase + 1);
            result.addDelete(endPhrase, endPhrase + 1);


            String replacementText = linkText.subSequence(startSequence, endSequence).toString();
            String phraseName = linkText.subSequence(startPhrase, endPhrase).toString();

            String iconName = TeltevikPhraseReplacementData.getDataParser().getIconNameById(length);

            if (iconName == null) {
                result.setError("Could not find icon name for icon id: " + length + ". Message: " + linkText);
                break;
            } else {
                result.addIcon(startPhrase, startSequence, replacementText, phraseName, iconName);
            }

            result.setMessage(linkText);
        }
        AnalyticsReporter.isInitialized();

        return result;
    }

    /**
     * Finds the first index of any of the given chars. A high surrogate char only matches
     * when the char after it matches the next search char as well.
     *
     * @param cs        the CharSequence to check, may be null
     * @param searchChars the chars to search for, may be null
     * @return the index of any of the chars, -1 if no match or null input
     */
    public static int indexOfAny(CharSequence cs, char... searchChars) {
        if (isEmpty(cs) || searchChars == null || searchChars.length == 0) {
            return INDEX_NOT_FOUND;
        }
        final int csLen = cs.length();
        final int csLast = csLen - 1;
        final int searchLen = searchChars.length;
        final int searchLast = searchLen - 1;
        for (int i = 0; i < csLen; i++) {
            char ch = cs.charAt(i);
            for (int j = 0; j < searchLen; j++) {
                if (searchChars[j] == ch) {
                    if (i < csLast && j < searchLast && Character.isHighSurrogate(ch)) {
                        if (searchChars[j + 1] == cs.charAt(i + 1)) {
                            return i;
                        }
                    } else {
                        return i;
                    }
                }
            }
        }
        return INDEX_NOT_FOUND;
    }

    private static int indexOfSequenceStart(String string) {
        String codeChars = String.valueOf(unicodeChars);
        for (int i = 0; i < string.length(); i++) {
            int prefix = codeChars.indexOf(string.charAt(i));
            if (prefix < 0) {
                continue;
            }
            int end = i + BASE_ID_SEQUENCE_LENGTH * (prefix + 1);
            int j = i;
            while (j < end && j < string.length() && codeChars.indexOf(string.charAt(j)) >= 0) {
                j++;
            }
            if (j == end) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    /**
     * <p>Checks if a CharSequence is empty ("") or null.</p>
     *
     * <pre>
     * isEmpty(null)      = true
     * isEmpty("")        = true
     * isEmpty(" ")       = false
     * isEmpty("bob")     = false
     * isEmpty("  bob  ") = false
     * </pre>
     *
     * @param cs  the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is empty or null
     */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    private static int parseUnicodeCharsToInt(TeltevikDecoderResult result, String idValueString) {
        String base4String = idValueString;

        base4String = base4String.replace(UNICODE0, '0');
        base4String = base4String.replace(UNICODE1, '1');
        base4String = base4String.replace(UNICODE2, '2');
        base4String = base4String.replace(UNICODE3, '3');

        Integer result1 = -1;

        // If we didn't find any Unicode that represents a number, there is no icon and therefore we should "continue".
        if (base4String.length() > 0) {
            try {
                result1 = Integer.valueOf(base4String, ENCODING_RADIX);
            } catch (NumberFormatException ex) {
                result.setError("Could not parse chars to int: " + idValueString, ex);
            }
        }
        return result1;
    }

    /**
     * Decodes the teltevik url parts of the message, records the icons and the parts to delete in the result.
     */
    private static TeltevikDecoderResult decodeTeltevikMessage(Editable linkText, TeltevikDecoderResult result) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        if (result == null) {
            // If we were not passed a result object, this is the first call to this method. Therefore we will create a copy of the editable to hold the "replacement" (removal of teltevik icons url)
            result = new TeltevikDecoderResult(linkText);
            linkText = Factory.getInstance().newEditable(linkText);
        }
        String linkString = linkText.toString();
        // Find the location of the url part
        int urlStart = linkString.indexOf(UPGRADE_MESSAGE_STRING);

        // If there's no url part, there's nothing to decode
        if (urlStart < 0) {
            return result;
        }

        int urlEnd = linkString.indexOf(UPGRADE_MESSAGE_STRING, urlStart + UPGRADE_MESSAGE_STRING.length());

        // If the message does not contain the UPGRADE_MESSAGE_STRING more than once, we know the url is truncated!
        if (urlEnd < 0) {
            result.setError("received editable without end of upgrade message: " + linkText.toString());
            return result;
        }

        String encodedUrl = linkText.subSequence(urlStart, urlEnd).toString();
        encodedUrl = encodedUrl.toLowerCase(Locale.US);
        // Find the link location inside the url
        int linkStartLocation = encodedUrl.indexOf("http://");

        // Check for https
        if (linkStartLocation < 0) {
            linkStartLocation = encodedUrl.indexOf("https://");
            if (linkStartLocation < 0) {
                result.setError("received upgrade message with no url: " + linkText.toString());
                return result;
            }
        }

        Uri uri = Uri.parse(encodedUrl.subSequence(linkStartLocation, encodedUrl.length()).toString());
        String version = getQueryPartString(result, uri, "version", "v", true);

        if (result.getError() != null) {
            return result;
        }

        VersionComparisonResult versionComparisonResult = null;
        try {
            // We want to report if we were informed about newer versions
            // Compare the version of this code to the version we received in the URL.
            versionComparisonResult = Utils.compareVersionStrings("1.72", version);
        } catch (IllegalArgumentException ex) {
            result.setError("Error parsing version from received message: " + version, ex);
            return result;
        }

        // If the version received is higher then the version we have, report it on GA
        if (versionComparisonResult.result == -1) {
            // If this is a major version differnce, log this and report to GA.
            if (versionComparisonResult.depthOfChange == 0) {
                Log.i(TAG, "Detected message with major version above this version. This version: " + "1.72" + ". Received version: " + version);
                GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "Statistics", "Decode Text",  "discovered major new version: " + version + ", current: " + "1.72", 0L);
                AnalyticsReporter.reportDiscoveredMajorNewVersion(version, "1.72");
                return result;
            } else {
                Log.v(TAG, "Detected message with minor version above this version. This version: " + "1.72" + ". Received version: " + version);
            }
        }

        // Note that we will remove the data part of the text even if the version is higher than ours but only by a minor version
        int start = urlStart;
        int end = (urlEnd + UPGRADE_MESSAGE_STRING.length());
        linkText.delete(start, end);
        result.addDelete(start, end);

        // If we didn't abort at the version stage (if the received data is of the same or lower version than us) check the url validity now
        Integer numberOfCharacters = getQueryPartInt(result, uri, "message length", "ml", true, false);
        if (result.getError() != null) {
            return result;
        }


        // The number of characters in the message should be equal or higher then the length of the message at the end of the url. (the message can and probably will be higher, since we append the url at the end)
        if ((linkText.length() >= numberOfCharacters) && (urlStart >= numberOfCharacters)) {
            // The difference between the actual length of the message and the length received in the url
            int currentDifferenceInLengths = urlStart - numberOfCharacters;

            for (int i = 0; ; i++) {
                String idName = Integer.toString(i);
                Integer start2 = getQueryPartInt(result, uri, "start index:" + idName, "si" + idName, false, true);

                // If the we didn't get a start index, but no error was triggered, it means the url has no more data for us to decode (custom parameters can exist as well)
                if (start2 == null && result.getError() == null){
                    break;
                }

                // We received a start index. We will calculate the actual state index in the current message
                start2 = start2 + currentDifferenceInLengths;

                Integer numberOfCharacters2 = getQueryPartInt(result, uri, "length:" + idName, "l" + idName, true, false);
                String iconID = getQueryPartString(result, uri, "icon id:" + idName, "id" + idName, true);

                // In phrase name is not mandatory
                String phraseName = getQueryPartString(result, uri, "phrase name:" + idName, "pn" + idName, false);

                if (result.getError() != null) {
                    return result;
                }

                // Make sure start is at least zero
                if (start2 < 0) {
                    result.setError("start < 0: " + uri.toString());
                    return result;
                }

                int end2 = start2 + numberOfCharacters2;

                if (end2 > linkText.length()){
                    result.setError("end > string length: " + uri.toString());
                    return result;
                }

                //the icon insertion will be in the "start" position(always before "end"), which means the text-between 'start' and 'end' is the replacement text
                if (!(start2 < end2)) {
                    result.setError("start >= end: " + uri.toString());
                    return result;
                }

                String replacementText = null;

                replacementText = linkText.subSequence(start2, end2).toString();

                // The phrase name is only sent when it differs from the replacement text
                if (phraseName != null && phraseName.equalsIgnoreCase(replacementText)) {
                    result.setError("Other side sent phrase name although it equals replacement text: " + uri.toString());
                    return result;
                }

                if (phraseName == null) {
                    phraseName = replacementText;
                }

                if (!phraseName.toLowerCase(Locale.US).contains(replacementText.toLowerCase(Locale.US))) {
                    result.setError("Phrase name doesn't contain replacement text: PN: " + phraseName + " RT: " + replacementText + "URI: " + uri.toString());
                    return result;
                }

                int indexOfReplacmentPartInPhrase = phraseName.toLowerCase(Locale.US).indexOf(replacementText.toLowerCase(Locale.US));

                int subPhraseStart = start2;
                if (indexOfReplacmentPartInPhrase > 0) {
                    // The phrase starts before the replaced part
                    subPhraseStart = start2 - indexOfReplacmentPartInPhrase;
                }

                result.addIcon(subPhraseStart, start2, replacementText, phraseName, iconID);
            }
        } else {
            // Add this url as an error
            result.setError("received url with illegal message length: " + uri.toString());
            return result;
        }

        AnalyticsReporter.isInitialized();

        // If there is another teltevik url, parse it now.
        if (linkText.toString().contains(UPGRADE_MESSAGE_STRING)){
            decodeTeltevikMessage(linkText, result);
        }

        return result;
    }

    private static Integer getQueryPartInt(TeltevikDecoderResult result, Uri uri, String info, String querySuffix, boolean mandatory, boolean allowZero) {
        String dataString = getQueryPartString(result, uri, info, querySuffix, mandatory);
        if (result.getError() != null) {
            return null;
        }

        if (dataString == null) {
            return null;
        }

        int dataInt = -1;
        try {
            dataInt = Integer.parseInt(dataString);
        } catch (NumberFormatException ex) {
            result.setError("received url with illegal " + info + ": " + uri.toString(), ex);
            return dataInt;
        }

        if ((dataInt < 0) || ((dataInt == 0) && (!allowZero))) {
            result.setError("received url with illegal " + info + ": " + uri.toString());
        }

        return dataInt;
    }

    private static String getQueryPartString(TeltevikDecoderResult result, Uri uri, String info, String querySuffix, boolean mandatory) {
        String dataString = uri.getQueryParameter(querySuffix.toLowerCase(Locale.US));

        if (dataString == null && mandatory) {
            result.setError("received url without " + info + " data: " + uri.toString());
            return dataString;
        }

        return dataString;
    }

    static String getOriginalString(Context ctx, String message) {
        Editable encodedMessage = Factory.getInstance().newEditable(message);
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        int start = encodedMessage.toString().indexOf(UPGRADE_MESSAGE_STRING);

        if (start < 0) {
            return message;
        }

        int end = encodedMessage.toString().indexOf(UPGRADE_MESSAGE_STRING, start + UPGRADE_MESSAGE_STRING.length());
        if (end < 0) {
            Log.e(true, TAG, "received message without end of upgrade message: " + encodedMessage.toString());
            return message;
        }

        encodedMessage.delete(start, end + UPGRADE_MESSAGE_STRING.length());

        return encodedMessage.toString();
    }

    private static void removeAllTextViewSpecificSpans(Spannable text) {
        TeltevikIconInfoSpan[] spans = text.getSpans(0, text.length(), TeltevikIconInfoSpan.class);

        // If there were any spans that were for text view usage, remove them since here we assume we are not in text view mode
        if ((spans != null) && (spans.length != 0)) {
            for (TeltevikIconInfoSpan span : spans) {
                text.removeSpan(span);
            }
        }
    }

    private static void removeAllEditTextSpecificSpans(Spannable text) {
        TeltevikWordMarkerSpan[] bcSpans = text.getSpans(0, text.length(), TeltevikWordMarkerSpan.class);

        // If there were any spans that were for edit text usage, remove them since here we assume we are in text view mode
        if ((bcSpans != null) && (bcSpans.length != 0)) {
            for (TeltevikWordMarkerSpan span : bcSpans) {
                text.removeSpan(span);
            }

            TeltevikSuggestionSpan[] suggestionSpans = text.getSpans(0, text.length(), TeltevikSuggestionSpan.class);
            if ((suggestionSpans != null) && (suggestionSpans.length != 0)) {
                for (TeltevikSuggestionSpan span : suggestionSpans) {
                    text.removeSpan(span);
                }
            }

        }
    }


}
