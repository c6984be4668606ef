/*
 * Converts between text that shows Teltevik icons as Android spans and a plain string that carries
 * each icon invisibly, and back again. To encode, encodeInternal gathers the image spans into a
 * decoder result, then encodeTeltevikMessageV2 rewrites each icon's text and inserts an id
 * sequence of codepoint strings plus three delimiters around its phrase. Decoding runs in two
 * passes: decodeTeltevikMessageV2 strips ids and delimiters from copies while recording the
 * deletes and icon positions, and decodeInternal replays those deletes on the caller's editable
 * before adding image spans left to right with a running offset. Both directions read their radix,
 * chunk size, codepoint strings and delimiter from the TeltevikPrivateConfig singleton, so encoder
 * and decoder must share one configuration. getTeltevikStickerUrl parses the same format on its
 * own to tell whether a text is a single sticker.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Pair;

import com.teltevik.ITeltevikImageSpan.AssetProvider;
import com.teltevik.ITeltevikImageSpan.IconSelectionOrigin;
import com.teltevik.ITeltevikImageSpan.ImageSpanMetadata;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPrivateConfig.IconEncodingMethod;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.PhraseWithPartToReplace;
import com.teltevik.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Holds the decoding/encoding algorithm for Teltevik. <br><br> Encoded form of each icon: <br> [length char] [icon id as sequence of
 * codepoint strings] [start of the phrase] [delimiter] [part to replace] [delimiter] [rest of the phrase] [delimiter]
 */
public class TeltevikIconConverter {

    private static final String TAG = "TeltevikIconConverter";

    /**
     * Value that indexOfAny returns when no search string occurs.
     */
    private static final int INDEX_NOT_FOUND = -1;

    private static final String SPACE = " ";

    /**
     * Produces the string to send for textWithIcons. When autoreplace is requested it works on an
     * editable copy, so the caller's spannable keeps its text and spans, and it may first turn key
     * phrases into icons. It then encodes with the enforced method or, when that is null, the
     * configured one. Returns null for any method other than Invisible and ViralLink, because
     * result is set only in those two branches.
     */
    static String encodeMessage(Spannable textWithIcons, Context context, boolean autoreplaceTextWithIcons,
            IconEncodingMethod enforceIconEncodingMethod, boolean forceDoNotReplacePhraseWithEmoji) {
        long startTime = System.currentTimeMillis();

        String result = null;

        Log.d(TAG, "Start encode");

        if (autoreplaceTextWithIcons) {
            // The copy is made whenever autoreplaceTextWithIcons is true, even when the config
            // flag below turns phrase replacement off. Autoreplace replaces phrase text with icon
            // unicode, and addSpans casts to Editable to do that, so the text must be editable
            // here.
            textWithIcons = Editable.Factory.getInstance().newEditable(textWithIcons);
            if (TeltevikPrivateConfig.getInstance().autoReplaceKeyPhrasesOnEncode) {
                Log.d(TAG, "Start autoreplace phrases on encode");
                autoreplaceTextWithIcons(textWithIcons, context, null, false);
                Log.d(TAG, "End autoreplace phrases on encode");
            }
        }

        if (enforceIconEncodingMethod == null) {
            enforceIconEncodingMethod = TeltevikPrivateConfig.getInstance().iconEncodingMethod;
        }
        // Both methods end in replaceTeltevikIconsWithTextEncodedAsInvisible. ViralLink first
        // appends a viral icon, and only when the text holds at least one Teltevik image span.
        if (enforceIconEncodingMethod == IconEncodingMethod.Invisible) {
            result = replaceTeltevikIconsWithTextEncodedAsInvisible(textWithIcons, forceDoNotReplacePhraseWithEmoji);
        } else if (enforceIconEncodingMethod == IconEncodingMethod.ViralLink) {
            result = replaceTeltevikIconsWithTextEncodedAsInvisibleAndViralUrl(context, textWithIcons,
                    forceDoNotReplacePhraseWithEmoji);
        } else {
            Log.e(true, TAG, "received illegal encoding method: " + TeltevikPrivateConfig.getInstance().iconEncodingMethod);
        }

        // Timing is reported only once the analytics reporter is set up; the measured quantity is
        // the text length in chars.
        if (AnalyticsReporter.isInitialized()) {
            AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", "Encode Message - "
                    + TeltevikPrivateConfig.getInstance().iconEncodingMethod, String.valueOf(textWithIcons.length()), TAG,
                    "num chars");
        }

        Log.d(TAG, "End encode");
        return result;
    }

    /**
     * Marks key phrases that match the configured pattern, minus the ignore set, with autoreplace
     * suggestion spans. It then swaps each marked phrase for the first of its icons in the
     * configured default family. Does nothing when no pattern is configured. The text must be an
     * Editable, because insertTeltevikIconToText runs with expectUnicode false and replaces the
     * phrase text with the icon unicode.
     */
    static void autoreplaceTextWithIcons(final Spannable textWithIcons, final Context context,
            IIconInfoDisplayer iconInfoDisplayer, boolean useSmallIcons) {
        Pattern autoreplacePattern = TeltevikPrivateConfig.getInstance().autoreplacePattern;
        if (autoreplacePattern != null) {
            HashSet<String> ignorePhrases = TeltevikPrivateConfig.getInstance().autoreplaceIgnorePhrases;

            JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
            TeltevikMarkerInserter.addSuggestionMarkersToText(textWithIcons, autoreplacePattern, ignorePhrases, parser);

            TeltevikSuggestionSpanForAutoreplace[] spans = textWithIcons.getSpans(0, textWithIcons.length(),
                    TeltevikSuggestionSpanForAutoreplace.class);
            if (spans != null && spans.length > 0) {
                for (TeltevikSuggestionSpanForAutoreplace span : spans) {
                    // The start is read inside the loop rather than collected up front. A span's
                    // position therefore already reflects earlier replacements that changed the
                    // text length.
                    int start = textWithIcons.getSpanStart(span);

                    Phrase phrase = span.phrase;

                    IconData[] potentialIcons = phrase.emoticonsPhraseAssetBuilder.icons;
                    ArrayList<IconData> icons = new ArrayList<IconData>();

                    // Only icons in the default family qualify, kept in the order of the phrase's
                    // icon array, so the first match wins.
                    for (IconData ic : potentialIcons) {
                        if (ic.family.equals(TeltevikPrivateConfig.getInstance().autoReplaceEmoticonsInTextViewDefaultIconsFamily)) {
                            icons.add(ic);
                        }
                    }

                    if (!icons.isEmpty()) {
                        IconData icon = icons.get(0);

                        Log.i(TAG, "Autoreplacing phrase: " + phrase + " with icon: " + icon.getFileName());
                        insertTeltevikIconToText(context, textWithIcons, icon, start, phrase, null, iconInfoDisplayer,
                                ImageSpanMetadata.Empty, false, useSmallIcons, false);
                        // With an info displayer, the marker span is dropped once its phrase is
                        // replaced; without one it stays on the text.
                        if (iconInfoDisplayer != null) {
                            // remove only the found span
                            textWithIcons.removeSpan(span);
                        }
                    } else {
                        if (parser.getKeywordsVersion().equalsIgnoreCase("0.0")) {
                            // if we still don't have the map.
                            Log.w(false, TAG, "Autoreplacement: No icons for replacement of phrase: " + phrase + ". Map version: "
                                    + parser.getKeywordsVersion());
                        } else {
                            Log.w(true, TAG, "Autoreplacement: No icons for replacement of phrase: " + phrase + ". Map version: "
                                    + parser.getKeywordsVersion());
                        }
                    }
                }
            }

        }
    }

    /**
     * Does not have a return value. Will set the message directly in the editable.
     */
    static void decodeMessage(final Context context, final Editable text, final ISuggestionDisplayer suggestionDisplayer,
            final IIconInfoDisplayer iconInfoDisplayer, final ITeltevikTextContainer textContainer, JsonParser parser,
            final IconEncodingMethod enforceIconDecodingMethod, final boolean useSmallIcons, final boolean isFromPaste,
            final boolean useEmptyParser, final boolean fromTextWatcher) {
        // Turns encoded text in the editable into icon spans in place, and writes nothing back
        // through a return value. Empty or null text returns before any span is removed or any
        // parser listener is registered.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Span types for an editing view are dropped when there is no suggestion displayer, and
        // info spans when there is no info displayer. A view thus keeps only the span types it can
        // act on.
        if (suggestionDisplayer == null) {
            removeAllEditTextSpecificSpans(text);
        }

        if (iconInfoDisplayer == null) {
            removeAllTextViewSpecificSpans(text);
        }

        TeltevikDecoderResult result = null;

        // An empty parser cannot resolve ids, so unless the caller accepts that, decoding is
        // deferred. A listener reruns this method with the new parser and useEmptyParser set to
        // true, which stops the rerun from deferring again. The listener captures the application
        // context rather than the context it was given.
        if (parser.isEmpty() && !useEmptyParser) {
            final Context appContext = context.getApplicationContext();
            TeltevikPhraseReplacementData.addOnNonEmptyParserSetListener(new TeltevikPhraseReplacementData.IOnNonEmptyParserSetListener() {
                @Override
                public void onNonEmptyParserSet(JsonParser newParser) {
                    // Remove the text watchers while the text is decoded again.
                    if (textContainer == null) {
                        Log.e(true, TAG, "Text container is null");
                    } else {
                        // Watchers are taken off around the rerun so its text edits do not reach
                        // the container's text watchers; they are added back afterwards.
                        textContainer.removeTextWatchers();
                    }

                    decodeMessage(appContext, text, suggestionDisplayer, iconInfoDisplayer, textContainer, newParser,
                            enforceIconDecodingMethod, useSmallIcons, isFromPaste, true, fromTextWatcher);

                    if (textContainer != null) {
                        textContainer.addBackTheTextWatchers();
                    }
                }

            });
            Log.d(TAG, "Parser is empty, will decode again when there is a non empty one");
            return;
        }

        if (parser.isEmpty() && useEmptyParser) {
            Log.w(false, TAG, "Using empty parser to decode - might not get full functionality for message");
        }

        // All three branches run the same invisible decoder. The enforced method, or with
        // useOnlyConfiguredEncodingMethodForDecoding the configured one, only decides whether
        // decoding runs at all. Any value other than Invisible or ViralLink leaves result null and
        // is logged.
        if (enforceIconDecodingMethod != null) {
            if (enforceIconDecodingMethod == IconEncodingMethod.Invisible
                    || enforceIconDecodingMethod == IconEncodingMethod.ViralLink) {
                result = insertTeltevikIconsToTextEncodedAsInvisible(context, text, suggestionDisplayer, iconInfoDisplayer, parser,
                        useSmallIcons, isFromPaste, fromTextWatcher);
            } else {
                Log.e(true, TAG, "received illegal encoding method: " + enforceIconDecodingMethod);
            }
        } else if (TeltevikPrivateConfig.getInstance().useOnlyConfiguredEncodingMethodForDecoding) {
            if (TeltevikPrivateConfig.getInstance().iconEncodingMethod == IconEncodingMethod.Invisible
                    || TeltevikPrivateConfig.getInstance().iconEncodingMethod == IconEncodingMethod.ViralLink) {
                result = insertTeltevikIconsToTextEncodedAsInvisible(context, text, suggestionDisplayer, iconInfoDisplayer, parser,
                        useSmallIcons, isFromPaste, fromTextWatcher);
            } else {
                Log.e(true, TAG, "received illegal encoding method: " + TeltevikPrivateConfig.getInstance().iconEncodingMethod);
            }
        } else {
            result = insertTeltevikIconsToTextEncodedAsInvisible(context, text, suggestionDisplayer, iconInfoDisplayer, parser,
                    useSmallIcons, isFromPaste, fromTextWatcher);
        }
        // A null result means no branch ran. An error result means the editable's text was not
        // rewritten, because insertTeltevikIconsToTextEncodedAsInvisible returns before
        // decodeInternal on error.
        if (result == null || result.getError() != null) {
            Log.w(false, TAG, "Could not decode message: " + text + ". Parser version: " + parser.getKeywordsVersion()
                    + ". Because: " + ((result != null && result.getError() != null) ? result.getError().message : "result is null"));
        }
    }

    /**
     * Replaces the text under an existing suggestion span with the icon, taking position, phrase
     * and displayer from that span. The text is swapped for the icon unicode, so spannable must be
     * an Editable. No new suggestion span is added.
     */
    static void insertTeltevikIconToText(Context context, Spannable spannable, TeltevikSuggestionSpan suggestionSpan, IconData icon,
            ImageSpanMetadata imageSpanMetadata, boolean useSmallIcons) {
        int[] startEnd = { spannable.getSpanStart(suggestionSpan), spannable.getSpanEnd(suggestionSpan) };
        int startOfReplacementText = startEnd[0];
        ISuggestionDisplayer suggestionDisplayer = suggestionSpan.suggestionDisplayer;

        insertTeltevikIconToText(context, spannable, icon, startOfReplacementText, suggestionSpan.phrase, suggestionDisplayer, null,
                imageSpanMetadata, false, useSmallIcons, false);
    }

    /**
     * @param expectUnicode
     *            <ul>
     *            <li>true: The text at the position already is the icon's unicode.
     *            <li>false: The phrase text at the position is replaced with the icon's unicode.
     *            </ul>
     * @return How much the spannable length has increased (or decreased) because of the replacement
     */
    static int insertTeltevikIconToText(Context context, Spannable spannable, IconData icon, int startOfReplacementText,
            Phrase phrase, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer,
            ImageSpanMetadata imageSpanMetadata, boolean addSuggestionSpan, boolean useSmallIcons, boolean expectUnicode) {
        // Puts an icon's image span, plus an optional suggestion span and info span, over the text
        // at startOfReplacementText. When expectUnicode is false, the range is the phrase's part
        // to replace: its text is kept as the original text and then replaced with the icon
        // unicode. When true, the range is the unicode already there. Example: part "love" at 2
        // with a two-char unicode gives end 6, and the return value is 2 - 4 = -2.
        int end = 0;
        int lengthDifference = 0;
        String originalText = null;
        if (expectUnicode) {
            end = startOfReplacementText + icon.getUnicodeToReplaceText().length();
            originalText = phrase.getPartToReplace();
        } else {
            end = startOfReplacementText + phrase.getLengthOfPartToReplace();
            originalText = spannable.subSequence(startOfReplacementText, end).toString();
        }
        TeltevikSuggestionSpan suggestionSpan = null;
        ITeltevikIconInfoSpan infoSpan = null;
        // A suggestion span is created only when a suggestion displayer is given and the caller
        // asks for one. An info span is created whenever an info displayer is given, as an
        // external or internal span depending on the icon's data.
        if (suggestionDisplayer != null && addSuggestionSpan) {
            suggestionSpan = new TeltevikSuggestionSpan(phrase, suggestionDisplayer, originalText);
        }
        if (iconInfoDisplayer != null) {
            if (icon.hasExternalData()) {
                infoSpan = new TeltevikExternalIconInfoSpan(icon, context);
            } else {
                infoSpan = new TeltevikInternalIconInfoSpan(phrase, icon, iconInfoDisplayer, originalText);
            }
        }

        // Remove word markers and image spans in the range that are not just adjacent to it
        ITeltevikWordMarkerSpan[] bcs = spannable.getSpans(startOfReplacementText, end, ITeltevikWordMarkerSpan.class);

        ITeltevikImageSpan[] iss = spannable.getSpans(startOfReplacementText, end, ITeltevikImageSpan.class);

        if (bcs != null && bcs.length > 0) {
            for (ITeltevikWordMarkerSpan span : bcs) {
                if (!Utils.isSpanAdjacentToRange(spannable, startOfReplacementText, end, span)) {
                    spannable.removeSpan(span);
                }
            }
        }

        if (iss != null && iss.length > 0) {
            for (ITeltevikImageSpan span : iss) {
                if (!Utils.isSpanAdjacentToRange(spannable, startOfReplacementText, end, span)) {
                    spannable.removeSpan(span);
                }
            }
        }

        TeltevikImageSpan is = null;

        int maxWidth = 0;
        int maxHeight = 0;
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        boolean displayBig = false;
        // Size is chosen in order: small icons when asked for or when the config says so for this
        // icon; EditText size with a suggestion displayer; a 1x1 placeholder with neither
        // displayer; otherwise TextView size, or the big size when the icon is the whole text.
        if (useSmallIcons || config.useSmallIcon(icon)) {
            maxWidth = TeltevikPrivateConfig.getInstance().smallIconTextWidth;
            maxHeight = TeltevikPrivateConfig.getInstance().smallIconTextHeight;
        } else {
            if (suggestionDisplayer != null) {
                maxWidth = config.iconInEditTextWidth;
                maxHeight = config.iconInEditTextHeight;
            } else if (iconInfoDisplayer == null) {
                // No displayer: set a 1x1 image span over a framework drawable
                Bitmap tmpBitmap = BitmapFactory.decodeResource(context.getResources(), 17301558);
                is = new TeltevikImageSpan(tmpBitmap, phrase, icon, imageSpanMetadata.iconSelectionOrigin, context, 1, 1);
                // The placeholder path returns before any cache or network lookup, yet the text
                // still gets an image span that encodeInternal can collect later.
                lengthDifference = addSpans(spannable, startOfReplacementText, end, suggestionSpan, infoSpan, is, !expectUnicode);
                return lengthDifference;
            } else {
                // Big display needs the range to start at 0 and end at the text end, or one char
                // before a single trailing space, plus both config switches. Example: in "XY "
                // with a two-char range, end 2 equals length - 1, so it qualifies.
                if (startOfReplacementText == 0
                        && (end == spannable.length() || (end == spannable.length() - 1 && spannable
                                .subSequence(spannable.length() - 1, spannable.length()).toString().equals(" ")))
                        && config.makeStandaloneIconsBigger && config.canBeDisplayedBig(icon)) {
                    maxWidth = config.bigIconWidth;
                    maxHeight = config.bigIconHeight;
                    displayBig = true;
                } else {
                    maxWidth = config.iconInTextViewWidth;
                    maxHeight = config.iconInTextViewHeight;
                }
            }
        }

        // The URL depends on displayBig, so big and normal icons are cached and fetched as
        // separate images. The cache lookup uses the config's per-icon cache bounds, not maxWidth
        // and maxHeight.
        String url = config.getIconUrl(icon, displayBig, false);
        Object data = Volley.getImageLoader().getCached(url, config.getMaxWidthForCache(icon), config.getMaxHeightForCache(icon),
                icon.getFileName());

        // A cached image gives a final image span at once. Otherwise a loading span is placed now
        // and handed the URL and the image loader.
        if (data != null) {
            Log.v(TAG, "Creating image span from cached image to: " + icon.getFileName());
            is = icon.createImageSpan(data, phrase, imageSpanMetadata.iconSelectionOrigin, context, maxWidth, maxHeight,
                    iconInfoDisplayer);
            lengthDifference = addSpans(spannable, startOfReplacementText, end, suggestionSpan, infoSpan, is, !expectUnicode);
        } else {
            Log.v(TAG, "Getting image from network: " + icon.getFileName());
            float textSizeRawPixels = -1;

            if (suggestionDisplayer == null && suggestionSpan != null) {
                suggestionDisplayer = suggestionSpan.suggestionDisplayer;
            }

            TeltevikEditText editText = null;

            // The suggestion displayer is cast to TeltevikEditText, so only that class may be
            // passed as one.
            if (suggestionDisplayer != null) {
                editText = (TeltevikEditText) suggestionDisplayer;
                // The text size stays -1 when no view is known, and is passed to the loading span
                // along with the size limits.
                textSizeRawPixels = editText.getTextSize();
            } else if (iconInfoDisplayer != null && iconInfoDisplayer instanceof TeltevikTextView) {
                textSizeRawPixels = ((TeltevikTextView) iconInfoDisplayer).getTextSize();
            }
            TeltevikLoadingImageSpan lis = new TeltevikLoadingImageSpan(maxWidth, maxHeight, context, phrase, icon, imageSpanMetadata,
                    textSizeRawPixels);
            lis.setImageUrl(url, Volley.getImageLoader(), config.getMaxWidthForCache(icon), config.getMaxHeightForCache(icon));

            lengthDifference = addSpans(spannable, startOfReplacementText, end, suggestionSpan, infoSpan, lis, !expectUnicode);

            // In an EditText, the loading span is also registered with the view container's
            // dynamic image spans.
            if (editText != null) {

                ITeltevikTextContainer textContainer = editText.getTextContainer();

                textContainer.getDynamicImageSpansContainer().addDynamicImageSpan(lis);
            }
        }

        return lengthDifference;
    }

    /**
     * Sets the spans over start..end with SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge
     * does not join the icon. With replaceTextWithUnicode it first swaps the range for the image
     * span's icon unicode, which needs an Editable. It then moves end to the new unicode end and
     * returns the length change: 4 chars replaced by 2 returns -2. Otherwise it returns 0.
     */
    private static int addSpans(Spannable spannable, int start, int end, TeltevikSuggestionSpan suggestionSpan,
            ITeltevikIconInfoSpan infoSpan, ITeltevikImageSpan is, boolean replaceTextWithUnicode) {
        int lengthDifference = 0;
        if (replaceTextWithUnicode) {
            // insert unicode instead of text
            String replacementUnicode = is.getIcon().getUnicodeToReplaceText();

            ((Editable) spannable).replace(start, end, replacementUnicode);

            int origLength = end - start;
            lengthDifference = replacementUnicode.length() - origLength;

            end = start + replacementUnicode.length();
        }
        if (suggestionSpan != null) {
            spannable.setSpan(suggestionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (infoSpan != null) {
            spannable.setSpan(infoSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        spannable.setSpan(is, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return lengthDifference;
    }

    /**
     * Invisible encoding: collects the icons with missing suggestion spans logged, then writes ids
     * and delimiters into the plain text.
     */
    private static String replaceTeltevikIconsWithTextEncodedAsInvisible(Spannable spannable,
            boolean forceDoNotReplacePhraseWithEmoji) {
        TeltevikDecoderResult decoderResult = encodeInternal(spannable, true);
        return encodeTeltevikMessageV2(decoderResult, forceDoNotReplacePhraseWithEmoji, false, false);
    }

    /**
     * Returns every ITeltevikImageSpan over the whole text, in getSpans order; encodeInternal
     * sorts them by start.
     */
    private static ITeltevikImageSpan[] getAllTeltevikContentInMessage(Spannable spannable) {
        return spannable.getSpans(0, spannable.length(), ITeltevikImageSpan.class);
    }

    private static boolean doesMessageContainTeltevikContent(Spannable spannable) {
        ITeltevikImageSpan[] imageSpans = getAllTeltevikContentInMessage(spannable);
        return (imageSpans != null && imageSpans.length > 0);
    }

    /**
     * Checks for the existence of Teltevik image spans before encoding the text as invisible characters. If one is present, the viral
     * message and link are appended to the text as an icon.
     */
    private static String replaceTeltevikIconsWithTextEncodedAsInvisibleAndViralUrl(Context context, Spannable spannable,
            boolean forceDoNotReplacePhraseWithEmoji) {
        // Without any image span, the text is encoded plainly and no viral link is added.
        // Otherwise a copy gets the viral text appended, and an icon with the configured viral id
        // is placed at the old length, so its text is replaced by the icon unicode. encodeInternal
        // gives that icon the viral text back as its original text, so the encoded string carries
        // message and URL as the icon's subphrase, which decoders delete.
        if (!doesMessageContainTeltevikContent(spannable)) {
            return replaceTeltevikIconsWithTextEncodedAsInvisible(spannable, forceDoNotReplacePhraseWithEmoji);
        }

        Editable editable = Editable.Factory.getInstance().newEditable(spannable);
        TeltevikPrivateConfig privateConfigInstance = TeltevikPrivateConfig.getInstance();
        IconData iconData = new IconData(privateConfigInstance.viralLinkImageId, null, false, null, null, AssetType.Emoticons,
                AssetProvider.Teltevik, false);
        Phrase p = new Phrase(createViralMessage(privateConfigInstance), iconData);
        iconData.primaryPhrase = p;
        editable.append(createViralMessage(privateConfigInstance));
        insertTeltevikIconToText(context, editable, iconData, spannable.length(), p, null, null, ImageSpanMetadata.Empty, false,
                false, false);

        return replaceTeltevikIconsWithTextEncodedAsInvisible(editable, forceDoNotReplacePhraseWithEmoji);
    }

    /**
     * The viral text is the message followed directly by the URL; encoder and decoders both
     * rebuild it from config.
     */
    private static String createViralMessage(TeltevikPrivateConfig privateConfigInstance) {
        return privateConfigInstance.viralMessage + privateConfigInstance.viralUrl;
    }

    /**
     * Collects the icons of each {@link ITeltevikImageSpan} in the spannable into a decoder result. The original text is taken from an
     * {@link TeltevikSuggestionSpan} with the same range, when there is one.
     *
     * @param expectSuggestionSpans
     *            - true if a missing {@link TeltevikSuggestionSpan} should be logged.
     */
    @SuppressWarnings("unused")
    private static TeltevikDecoderResult encodeInternal(Spannable spannable, boolean expectSuggestionSpans) {
        // The result message is a fresh editable holding only the plain string, so it has no
        // spans. Positions are read from spannable, whose text matches that copy char for char.
        String origString = spannable.toString();

        TeltevikPrivateConfig cfg = TeltevikPrivateConfig.getInstance();

        TeltevikDecoderResult decoderResult = new TeltevikDecoderResult(Editable.Factory.getInstance().newEditable(origString));

        ITeltevikImageSpan[] imageSpans = getAllTeltevikContentInMessage(spannable);
        if (imageSpans == null || imageSpans.length == 0) {
            return decoderResult;
        }

        // Icons are collected by span start. encodeTeltevikMessageV2 relies on this order when it
        // accumulates offsets.
        Arrays.sort(imageSpans, new SpanStartSorter(spannable));

        for (ITeltevikImageSpan span : imageSpans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);

            int[] startEnd = { start, end };

            start = startEnd[0];
            end = startEnd[1];

            // Phrase name and part to replace are lower-cased with Locale.US, so later comparisons
            // and indexOf do not depend on the device locale.
            String phraseName = span.getPhrase().getName().toLowerCase(Locale.US);
            String replacedString = span.getPhrase().getPartToReplace().toLowerCase(Locale.US);

            String originalText = null;
            // Only a suggestion span with exactly the icon's range is taken as the icon's own;
            // other overlapping suggestion spans are ignored.
            TeltevikSuggestionSpan[] suggestionSpans = spannable.getSpans(start, end, TeltevikSuggestionSpan.class);
            if (suggestionSpans != null && suggestionSpans.length > 0) {
                for (TeltevikSuggestionSpan ss : suggestionSpans) {
                    int ssStart = spannable.getSpanStart(ss);
                    int ssEnd = spannable.getSpanEnd(ss);

                    if (ssStart == start && ssEnd == end) {
                        originalText = ss.originalText;
                        break;
                    }
                }
            }

            // Original text by case: viral icons always get the viral text, and animated gifs get
            // their own unicode. Icons from another keyboard get the text under the span, and
            // other icons without a suggestion span get the part to replace. A suggestion span's
            // text that differs from the part to replace, ignoring case, is also replaced by that
            // part.
            if (span.getIcon().id == cfg.viralLinkImageId) {
                originalText = createViralMessage(cfg);
            } else if (span.getIcon().id == cfg.animatedGifImageId) {
                originalText = span.getIcon().getUnicodeToReplaceText();
            } else if (originalText == null) {
                if (span.getImageSpanMetadata().iconSelectionOrigin == IconSelectionOrigin.OtherKeyboard) {
                    originalText = spannable.subSequence(start, end).toString();
                    if (cfg.makeNonTeltevikIconsSmart) {
                        Log.w(true, TAG, "No original text in app icon, although, making non Teltevik icons Smart. Phrase: "
                                + span.getPhrase().toString());
                    }
                } else {
                    if (expectSuggestionSpans) {
                        Log.w(true, TAG, "No original text, using phrase part to replace: " + span.getPhrase().toString());
                    }
                    originalText = replacedString;
                }
            } else if (!replacedString.equalsIgnoreCase(originalText)) {
                Log.w(true, TAG, "Original text != part to replace. Orig: " + originalText + ". Part to replace: " + replacedString);
                originalText = replacedString;
            }

            // The phrase is placed so the part to replace sits at the icon's start. Example:
            // phrase "i love you", part "love" and an icon at 2 in the 7-char text "i X you" give
            // index 2 and phrase start 0. The tail " you" is 4 chars, and 3 + 4 = 7 fits, so the
            // whole phrase is kept.
            int indexOfreplacedPart = phraseName.indexOf(replacedString);
            int phraseStartIndex = start - indexOfreplacedPart;
            // the phrase would start before the text: use the part to replace as the phrase
            if (phraseStartIndex < 0) {
                phraseName = replacedString;
                phraseStartIndex = start;
            }

            // the phrase would end after the text: use the part to replace as the phrase
            int phraseNameLengthAfterReplacedPart = phraseName.length() - (indexOfreplacedPart + replacedString.length());
            if ((end + phraseNameLengthAfterReplacedPart) > spannable.length()) {
                phraseName = replacedString;
                phraseStartIndex = start;
            }

            // Icons are added in span-start order, with both indices in the original string;
            // encodeTeltevikMessageV2 adds its running offset to them.
            decoderResult.addIcon(phraseStartIndex, start, originalText, phraseName, span.getIcon(), span.getImageSpanMetadata().iconSelectionOrigin);

        }

        return decoderResult;
    }

    /**
     * On a decode error it returns before decodeInternal, so the editable's text is left as given
     * and only the spans decodeMessage removed earlier are gone.
     */
    private static TeltevikDecoderResult insertTeltevikIconsToTextEncodedAsInvisible(Context context, Editable editable,
            ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, JsonParser parser, boolean useSmallIcons,
            boolean isFromPaste, boolean fromTextWatcher) {

        TeltevikDecoderResult result = decodeTeltevikMessageV2(editable, null, parser);
        if (result.getError() != null) {
            Log.v(TAG, "Could not decode message as invisible because: " + result.getError().message, result.getError().exception);
            return result;
        }
        decodeInternal(context, editable, suggestionDisplayer, iconInfoDisplayer, parser, result, useSmallIcons, isFromPaste,
                fromTextWatcher);

        return result;

    }

    /**
     * Applies a decode result to the real editable. Deletes are replayed in recorded order, each
     * index counted in the text left by the previous delete, which turns the editable into the
     * message the decoder ended with. Icon indices stay valid through this, because every later id
     * and delimiter lay to their right. Icons are then inserted left to right, and offset adds up
     * each insertion's length change so the next icon's index still points at its text.
     */
    private static void decodeInternal(Context context, Editable editable, ISuggestionDisplayer suggestionDisplayer,
            IIconInfoDisplayer iconInfoDisplayer, JsonParser parser, TeltevikDecoderResult result, boolean useSmallIcons,
            boolean isFromPaste, boolean fromTextWatcher) {
        // apply the deletes recorded in decodeTeltevikMessageV2
        if (result.getDeletes() != null && !result.getDeletes().isEmpty()) {
            for (Pair<Integer, Integer> delete : result.getDeletes()) {
                editable.delete(delete.first, delete.second);
            }
        }

        int offset = 0;
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        for (TeltevikDecoderIconData icon : result.getIcons()) {
            int startIndex = icon.subphraseStartIndex + offset;
            String replacementText = icon.replacementText;
            int endIndex = startIndex + replacementText.length();

            // don't override image spans that reach outside of this range
            Boolean set = true;
            ITeltevikImageSpan[] imageSpans = editable.getSpans(startIndex, endIndex, ITeltevikImageSpan.class);
            for (ITeltevikImageSpan span : imageSpans) {
                if (editable.getSpanStart(span) < startIndex || editable.getSpanEnd(span) > endIndex) {
                    set = false;
                    break;
                } else {
                    editable.removeSpan(span);
                }
            }

            // A null icon is skipped as well; offset is untouched because no text changed.
            if (!set || icon.icon == null) {
                continue;
            }

            Phrase phrase = parser.getPhraseByName(icon.phraseName);

            // Handles a phrase name missing from the map. A sticker with an emoji fallback whose
            // name is under 5 chars gets its text swapped for its primary phrase name, and offset
            // takes the length change: a 2-char name swapped for an 8-char phrase adds 6.
            // Otherwise a phrase is built from the received name and text, so the icon still
            // shows.
            if (phrase == null) {
                // if the sticker has an emoji fallback, and the phraseName really is an emoji
                if (icon.icon.hasEmojiFallback() && icon.phraseName != null && icon.phraseName.length() < 5) {
                    if (icon.icon.primaryPhrase == null || !icon.icon.primaryPhrase.isFullReplacement()) {
                        Log.w(true, TAG, "Icon with emoji fallback doesn't have a full replacement phrase . Id: " + icon.icon.id);
                        continue;
                    }
                    phrase = icon.icon.primaryPhrase;
                    String phraseName = icon.icon.primaryPhrase.getName();
                    editable.replace(startIndex, endIndex, phraseName);
                    offset -= endIndex - startIndex;
                    offset += phraseName.length();
                } else {

                    Log.i(TAG,
                            "received phrase name which is not present in the map: " + icon.phraseName + " Map version: "
                                    + parser.getKeywordsVersion());
                    phrase = new PhraseWithPartToReplace(icon.phraseName, icon.replacementText, icon.icon);
                }
            }
            // Decoded icons get origin Paste when isFromPaste is set, and Unknown otherwise; asset
            // type and provider come from the icon.
            ImageSpanMetadata meta = new ImageSpanMetadata(isFromPaste ? IconSelectionOrigin.Paste : IconSelectionOrigin.Unknown,
                    icon.icon.assetType, icon.icon.assetProvider);
            // insertTeltevikIconToText returns its own length change, which is added to the offset.
            offset += insertTeltevikIconToText(context, editable, icon.icon, startIndex, phrase, suggestionDisplayer, iconInfoDisplayer,
                    meta, config.makeNonTeltevikIconsSmart, useSmallIcons, false);
        }

        // After the encoded icons, plain emoji anywhere in the text that are not under an image
        // span get spans too.
        handleUncoveredEmoji(editable, 0, editable.length(), parser, context, suggestionDisplayer, iconInfoDisplayer, useSmallIcons,
                isFromPaste, fromTextWatcher);

        if (AnalyticsReporter.isInitialized()) {
        }
    }

    /**
     * Scans start..end by code point for emoji the parser knows: first single code points above
     * 255, then pairs with the next code point, then a trailing variant selector. Each hit not
     * already under an overlapping image span gets an image span. The text keeps its length
     * because the insert runs with expectUnicode true, so i and end stay valid through the loop.
     * Returns true when any span was added.
     */
    static boolean handleUncoveredEmoji(Editable text, int start, int end, JsonParser parser, Context context,
            ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, boolean useSmallIcons, boolean fromPaste,
            boolean fromTextWatcher) {
        boolean result = false;
        // Bounds are widened so a surrogate pair is never split. A start on a low surrogate moves
        // back one char, and an end just after a high surrogate moves forward one.
        if (start > 0 && end > start && Character.isLowSurrogate(text.charAt(start))) {
            start--;
        }
        if (end > 0 && end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
            end++;
        }
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

        int skip = 0;
        for (int i = start; i < end; i += skip) {
            skip = 0;
            IconData icon = null;
            if (icon == null) {
                int unicode = Character.codePointAt(text, i);
                skip = Character.charCount(unicode);
                // Code points up to 255 skip the single-code-point lookup and can only match as
                // the first of a pair.
                if (unicode > 255) {
                    icon = parser.getEmoji(unicode);
                }
                boolean secondUnicodeExists = false;
                int followUnicode = -1;
                if (icon == null && i + skip < end) {
                    followUnicode = Character.codePointAt(text, i + skip);
                    icon = parser.getEmoji(new int[] { unicode, followUnicode });
                    if (icon != null) {
                        secondUnicodeExists = true;
                        skip += Character.charCount(followUnicode);
                    }
                }
                if (icon != null && i + skip < end) {
                    int nextUnicode = Character.codePointAt(text, i + skip);
                    // A variant selector after the emoji picks the variant icon. If the parser has
                    // no such variant yet, one is built from the base icon and added to the parser
                    // so later lookups find it. The selector is added to skip so the span covers
                    // it.
                    if (nextUnicode == EmojiWithVarientSelector.EMOJI_VARIENT_SELECTOR) {
                        IconData oldIcon = icon;
                        if (secondUnicodeExists) {
                            icon = parser.getEmojiWithVarientSelector(new int[] { unicode, followUnicode });
                        } else {
                            icon = parser.getEmojiWithVarientSelector(unicode);
                        }
                        if (icon == null) {
                            icon = new EmojiWithVarientSelector(oldIcon);
                            parser.addEmojiWithVarientSelector(icon);
                        }
                        skip += Character.charCount(nextUnicode);
                    }
                }
            }

            if (icon != null) {
                boolean isCovering = false;
                ITeltevikImageSpan[] spans = text.getSpans(i, i + skip, ITeltevikImageSpan.class);
                if (spans != null && spans.length > 0) {
                    for (ITeltevikImageSpan span : spans) {
                        int startSpan = text.getSpanStart(span);
                        int endSpan = text.getSpanEnd(span);

                        // A span counts as covering unless it only touches this range, by ending
                        // at i or starting at i + skip. Example: a span over 0..2 does not cover
                        // an emoji at 2..4.
                        if (startSpan != (i + skip) && endSpan != i) {
                            isCovering = true;
                        }
                    }
                }

                // Only emoji whose primary phrase is a full replacement get a span. The origin is
                // Paste when pasted, otherwise OtherKeyboard when called from a text watcher,
                // otherwise Unknown.
                if (!isCovering && icon.primaryPhrase != null && icon.primaryPhrase.isFullReplacement()) {
                    ImageSpanMetadata meta = new ImageSpanMetadata(
                            fromPaste ? IconSelectionOrigin.Paste : (fromTextWatcher ? IconSelectionOrigin.OtherKeyboard
                                    : IconSelectionOrigin.Unknown), icon.assetType, icon.assetProvider);
                    insertTeltevikIconToText(context, text, icon, i, icon.primaryPhrase, suggestionDisplayer, iconInfoDisplayer, meta,
                            config.makeNonTeltevikIconsSmart, useSmallIcons, true);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Used only to build log messages. Returns the substring of expected's length at start when it
     * equals expected ignoring case; otherwise it logs and returns expected itself, so a mismatch
     * or an out-of-range start never stops the encode. A mismatch is thrown inside the try so it
     * shares the catch's logging.
     */
    private static String safeSubstring(String text, int start, String expected) {
        try {
            String substring = text.substring(start, start + expected.length());
            if (!substring.equalsIgnoreCase(expected)) {
                throw new Exception("Expected != substring. Expected: " + expected + ". Substring: " + substring);
            }

            return substring;
        } catch (Throwable ex) {
            Log.e(true, TAG, "Error in safe substring. Text: " + text + ". start: " + start
                    + " . Length: "
                    + ((expected == null) ? "NULL" : expected.length()) + ". Expected: " + expected);

            return expected;
        }
    }

    /**
     * @param forceDoNotReplacePhraseWithEmoji
     *            - if true, emoji icons are encoded with their phrase text instead of the emoji unicode.
     * @param justBringBackOriginalText
     *            - if true, the icons are only turned back to their original text (or removed), without encoding their ids.
     * @param alsoConvertNonContextualIconsToText
     *            - If set to true, then non contextual icons without an emoji fallback will also be converted to text.
     */
    private static String encodeTeltevikMessageV2(TeltevikDecoderResult decoderResult, boolean forceDoNotReplacePhraseWithEmoji,
            boolean justBringBackOriginalText, boolean alsoConvertNonContextualIconsToText) {
        // Rewrites the plain message icon by icon, in the result's order, which must be ascending
        // by start. Each icon's indices refer to the original message, so offset adds every
        // earlier change: inserted id chars and delimiters, plus offsetToAdd, the length change
        // from swapping unicode back to text. Example: an earlier icon whose 2-char unicode became
        // "love", with a 3-char id and three 1-char delimiters, leaves offset 2 + 3 + 3 = 8.
        String result = decoderResult.getMessage().toString();
        TeltevikPrivateConfig cfg = TeltevikPrivateConfig.getInstance();

        Log.d(TAG, "Encoding message: " + result);

        Log.d(TAG, "Encoding message params: cfg.encodeEmojisWithEmojiUnicode: " + cfg.encodeEmojisWithEmojiUnicode
                + ". cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode: " + cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode
                + ". forceDoNotReplacePhraseWithEmoji: " + forceDoNotReplacePhraseWithEmoji + ". justBringBackOriginalText: "
                + justBringBackOriginalText);

        // With no icons, the plain message is returned unchanged.
        if (decoderResult.getIcons().isEmpty()) {
            Log.d(TAG, "No icons to encode. Returning");
            return result;
        }
        int offset = 0;
        for (TeltevikDecoderIconData icon : decoderResult.getIcons()) {
            String phraseName = icon.phraseName;
            String replacedString = icon.replacementText;

            if (icon.icon == null) {
                Log.e(true, TAG, "No icon id found for icon: " + icon);
                continue;
            }

            int offsetToAdd = 0;

            // animated gif icons are removed from the message, with a preceding space
            if (icon.icon.id == cfg.animatedGifImageId) {
                Log.d(TAG,
                        "Removing icon for Animated gif: " + icon + ". Offset: " + offset + ". Message: "
                                + result);

                String replacementUnicode = icon.icon.getUnicodeToReplaceText();

                Log.d(TAG,
                        "icon for Animated gif. Unicode: " + replacementUnicode + ". text: " + replacedString
                                + ". Actual string there: "
                                + safeSubstring(result, icon.subphraseStartIndex + offset, replacementUnicode));

                result = replaceAtLocation(result, icon.subphraseStartIndex + offset, replacementUnicode.length(), "");
                offsetToAdd -= replacementUnicode.length();

                // The char before the phrase start still sits at phraseStartIndex - 1 + offset
                // after the removal, because the removed unicode lies at or after the phrase
                // start.
                if (icon.phraseStartIndex > 0
                        && result.subSequence(icon.phraseStartIndex - 1 + offset, icon.phraseStartIndex + offset).toString()
                                .equalsIgnoreCase(SPACE)) {
                    result = replaceAtLocation(result, icon.phraseStartIndex - 1 + offset, 1, "");
                    offsetToAdd -= 1;
                }

                offset += offsetToAdd;

                continue;
            }

            // In this mode no ids are written. Contextual icons go back to their original text and
            // non-contextual ones are removed. With alsoConvertNonContextualIconsToText,
            // non-contextual icons without an emoji fallback go back to text, while those with a
            // fallback keep their unicode.
            if (justBringBackOriginalText) {
                if (IconSelectionOrigin.isFromContextualReplacement(icon.selectionOrigin)) {

                    String replacementUnicode = icon.icon.getUnicodeToReplaceText();

                    Log.d(TAG, "Replacing emoji unicode back to text. Unicode: " + replacementUnicode + ". text: " + replacedString
                            + ". Actual string there: "
                            + safeSubstring(result, icon.subphraseStartIndex + offset, replacementUnicode));

                    result = replaceAtLocation(result, icon.subphraseStartIndex + offset, replacementUnicode.length(), replacedString);

                    offsetToAdd -= replacementUnicode.length();
                    offsetToAdd += replacedString.length();
                } else if (alsoConvertNonContextualIconsToText) {
                    // icons with an emoji fallback are left as they are.
                    // For icons without fallback we have to replace the unicode
                    if (!icon.icon.hasEmojiFallback()) {
                        String replacementUnicode = icon.icon.getUnicodeToReplaceText();

                        Log.d(TAG, "Replacing emoji unicode back to text. Unicode: " + replacementUnicode + ". text: " + replacedString
                                + ". Actual string there: "
                                + safeSubstring(result, icon.subphraseStartIndex + offset, replacementUnicode));

                        result = replaceAtLocation(result, icon.subphraseStartIndex + offset, replacementUnicode.length(),
                                replacedString);

                        offsetToAdd -= replacementUnicode.length();
                        offsetToAdd += replacedString.length();
                    }
                } else {
                    String replacementUnicode = icon.icon.getUnicodeToReplaceText();

                    Log.d(TAG, "removing non contextual icon. Unicode: " + replacementUnicode + ". text: " + replacedString
                            + ". Actual string there: "
                            + safeSubstring(result, icon.subphraseStartIndex + offset, replacementUnicode));

                    result = replaceAtLocation(result, icon.subphraseStartIndex + offset, replacementUnicode.length(), "");

                    offsetToAdd -= replacementUnicode.length();
                }
                offset += offsetToAdd;
                continue;
            }

            Log.d(TAG, "Encoding icon: " + icon + ". Offset: " + offset + ". Message: " + result);

            // There are three ways to write the icon text. Emoji assets, when configured, and
            // icons with an emoji fallback may keep the emoji in the message; the emoji unicode is
            // then also put into phraseName and replacedString so the delimiters around it land
            // correctly. An emoji asset with forceDoNotReplacePhraseWithEmoji gets its phrase name
            // instead. Every other icon gets its original text back.
            if (icon.icon.assetType == AssetType.Emoji && cfg.encodeEmojisWithEmojiUnicode) {
                if (forceDoNotReplacePhraseWithEmoji && !justBringBackOriginalText) {
                    String replacementUnicode = icon.icon.getUnicodeToReplaceText();

                    Log.d(TAG, "Replacing emoji unicode back to text. Unicode: " + replacementUnicode + ". text: " + phraseName
                            + ". Actual string there: " + safeSubstring(result, icon.subphraseStartIndex + offset, replacementUnicode));

                    result = replaceAtLocation(result, icon.subphraseStartIndex + offset, replacementUnicode.length(), phraseName);

                    offsetToAdd -= replacementUnicode.length();
                    offsetToAdd += phraseName.length();
                } else {
                    Log.d(TAG, "Leaving emoji as is: "
                            + safeSubstring(result, icon.subphraseStartIndex + offset, icon.icon.getUnicodeRepresentation()));
                    String emojiUnicode = icon.icon.getUnicodeRepresentation();

                    // This is where the part sits inside the phrase name: phrase start 10 and
                    // subphrase start 12 put the emoji at index 2 of the name.
                    int subphraseInsidePhraseIndex = icon.subphraseStartIndex - icon.phraseStartIndex;
                    try {

                        phraseName = replaceAtLocation(phraseName, subphraseInsidePhraseIndex, replacedString.length(), emojiUnicode);

                        Log.d(TAG, "Converting subphrase to emoji unicode: Phrase name: " + phraseName + ". Part to replace: "
                                + replacedString + ". Emoji unicode: " + emojiUnicode + ". Emoji unicode there: "
                                + safeSubstring(result, icon.subphraseStartIndex + offset, emojiUnicode));
                        replacedString = emojiUnicode;
                    } catch (StringIndexOutOfBoundsException ex) {
                        Log.e(true, TAG, "Caught a StringIndexOutOfBoundsException. PN: " + phraseName + ". RS: " + replacedString
                                + ". phrase index: " + icon.phraseStartIndex + ". Subphrase index: " + icon.subphraseStartIndex, ex);

                        continue;
                    }
                }
            } else if (icon.icon.hasEmojiFallback() && cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode
                    && !forceDoNotReplacePhraseWithEmoji) {
                String emojiUnicode = icon.icon.getUnicodeRepresentation();
                // put the emoji unicode in place of the subphrase inside the phrase name
                int subphraseInsidePhraseIndex = icon.subphraseStartIndex - icon.phraseStartIndex;
                try {
                    phraseName = replaceAtLocation(phraseName, subphraseInsidePhraseIndex, replacedString.length(), emojiUnicode);
                    Log.d(TAG, "Converting subphrase to emoji unicode: Phrase name: " + phraseName + ". Part to replace: "
                            + replacedString + ". Emoji unicode: " + emojiUnicode + ". Emoji unicode there: "
                            + safeSubstring(result, icon.subphraseStartIndex + offset, emojiUnicode));

                    replacedString = emojiUnicode;
                } catch (StringIndexOutOfBoundsException ex) {
                    Log.e(true, TAG, "Caught a StringIndexOutOfBoundsException. PN: " + phraseName + ". RS: " + replacedString
                            + ". phrase index: " + icon.phraseStartIndex + ". Subphrase index: " + icon.subphraseStartIndex, ex);

                    continue;
                }

            } else {
                String replacementUnicode = icon.icon.getUnicodeToReplaceText();

                Log.d(TAG, "Replacing emoji unicode back to text. Unicode: " + replacementUnicode + ". text: " + replacedString
                        + ". Actual string there: " + safeSubstring(result, icon.subphraseStartIndex + offset, replacementUnicode));

                result = replaceAtLocation(result, icon.subphraseStartIndex + offset, replacementUnicode.length(), replacedString);

                offsetToAdd -= replacementUnicode.length();
                offsetToAdd += replacedString.length();
            }

            // The id is written in decoderRadix digits, in chunks of decoderChunkSize chars. One
            // leading digit holds the chunk count minus one, and zeros pad the rest. Example with
            // radix 10 and chunk size 3: id 1234 has 4 digits, needs ceil(5 / 3) = 2 chunks, pads
            // to "01234" and becomes "101234".
            String iconIdString = Integer.toString(icon.icon.id, TeltevikPrivateConfig.getInstance().decoderRadix);
            int iconIdLength = iconIdString.length();

            // one extra char holds the number of additional chunks
            int numberOfNeededChunks = (int) Math.ceil(((float) iconIdLength + 1) / TeltevikPrivateConfig.getInstance().decoderChunkSize);

            // The chunk count is stored as a single digit, so at most decoderRadix chunks fit; a
            // longer id only produces this log entry.
            int maxPossibleChunks = TeltevikPrivateConfig.getInstance().decoderRadix; // the length is a single digit
            String lengthBit = Integer.toString(numberOfNeededChunks - 1, TeltevikPrivateConfig.getInstance().decoderRadix);
            if (numberOfNeededChunks > maxPossibleChunks) {
                Log.e(true, TAG, "Id is too long: " + iconIdString);
            }

            // pad the id with zeros to fill the chunks, leaving room for the length digit
            int sequenceLength = numberOfNeededChunks * TeltevikPrivateConfig.getInstance().decoderChunkSize;

            for (int i = iconIdString.length(); i < sequenceLength - 1; i++) {
                iconIdString = '0' + iconIdString;
            }

            iconIdString = lengthBit + iconIdString;

            // Each digit is swapped for its codepoint string. The decoder counts positions in
            // chars and reads the length digit as one char, so this format relies on every
            // codepoint string being one char long.
            String[] codepointStrings = TeltevikPrivateConfig.getInstance().decoderCodepointStrings;
            for (int i = 0; i < TeltevikPrivateConfig.getInstance().decoderRadix; i++) {
                iconIdString = iconIdString.replace(Integer.toString(i, TeltevikPrivateConfig.getInstance().decoderRadix),
                        codepointStrings[i]);
            }

            // The order of inserts matters: the id goes at the phrase start, then a delimiter
            // before and one after the icon text, then one at the phrase end. Each position uses
            // an offset that already includes the inserts made before it.
            result = insertToString(result, iconIdString, icon.phraseStartIndex + offset);
            offset += iconIdString.length();

            String delimiter = TeltevikPrivateConfig.getInstance().delimiterString;
            result = insertToString(result, delimiter, icon.subphraseStartIndex + offset);
            offset += delimiter.length();
            // replacedString by now holds the text actually at this spot, either the original text
            // or the emoji unicode, so the delimiter lands right after it.
            result = insertToString(result, delimiter, icon.subphraseStartIndex + offset + replacedString.length());
            offset += delimiter.length();

            // The phrase end is taken as phrase start plus the length of phraseName, measured
            // after the id and the two delimiters before it.
            result = insertToString(result, delimiter, icon.phraseStartIndex + offset + phraseName.length());
            offset += delimiter.length();

            // This icon's text length change is added last, because the inserts above were already
            // placed against the new text.
            offset += offsetToAdd;
        }

        Log.d(TAG, "Returning encoded message: " + result);
        return result;
    }

    /**
     * Replaces length chars at index. Index and index + length must lie within str, otherwise
     * substring throws StringIndexOutOfBoundsException, which two callers catch to skip an icon.
     */
    protected static String replaceAtLocation(String str, int index, int length, String stringToInsert) {
        String beforeRemove = str.substring(0, index);
        String afterRemove = str.substring(index + length);
        str = beforeRemove + stringToInsert + afterRemove;

        return str;
    }

    /*
     * handy function to insert a String into the middle of a String.
     */
    private static String insertToString(String source, String insert, int position) {
        // position must be in 0..length; a position equal to the length appends.
        String before = source.substring(0, position);
        String after = source.substring(position);
        source = before + insert + after;
        return source;
    }

    /**
     * @param result
     *            may be null, then a new result is created for the message.
     */
    @SuppressWarnings("unused")
    private static TeltevikDecoderResult decodeTeltevikMessageV2(Editable message, TeltevikDecoderResult result, JsonParser parser) {
        // Decodes one icon per pass, always the leftmost id, since indexOfAny returns the lowest
        // match. Each pass copies the result message, deletes the id and the three delimiters
        // while recording every delete, and stores the shorter message back. Positions are taken
        // in the message after those deletes, so earlier icons' indices stay valid as later text
        // is removed. A malformed sequence sets an error and stops the loop, keeping the icons
        // already found.
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        if (result == null) {
            result = new TeltevikDecoderResult(message);
        }

        while (true) {
            message = Editable.Factory.getInstance().newEditable(result.getMessage());
            String messageString = message.toString();

            int iconIdSequenceLocation = indexOfAny(messageString, TeltevikPrivateConfig.getInstance().decoderCodepointStrings);

            if (iconIdSequenceLocation < 0) {
                break;
            }

            // Example with chunk size 3: a length char decoding to 1 gives 2 chunks, so a 6-char
            // sequence made of the length char plus 5 id digits.
            String lengthBitString = messageString.substring(iconIdSequenceLocation, iconIdSequenceLocation + 1);
            // the number stored is the number of additional chunks.
            int lengthBit = parseUnicodeCharsToInt(result, lengthBitString) + 1;
            int sequenceLength = TeltevikPrivateConfig.getInstance().decoderChunkSize * lengthBit;
            int encodeSequenceLocationEnd = iconIdSequenceLocation + sequenceLength;

            // A sequence running past the text end stops decoding with an error.
            if (messageString.length() < encodeSequenceLocationEnd) {
                result.setError("Received editable with sequence end out of the string: " + message.toString());
                break;
            }

            String encodingString = messageString.substring(iconIdSequenceLocation + 1, encodeSequenceLocationEnd);
            int iconId = parseUnicodeCharsToInt(result, encodingString);
            if (result.getError() != null) {
                break;
            }
            // parseUnicodeCharsToInt returns -1 for an empty digit string or a parse failure;
            // either case stops the loop.
            if (iconId < 0) {
                result.setError("Length < 0:" + message);
                break;
            }
            // delete the icon id
            int startPhraseIndex = iconIdSequenceLocation;
            message = message.delete(iconIdSequenceLocation, encodeSequenceLocationEnd);
            result.addDelete(iconIdSequenceLocation, encodeSequenceLocationEnd);

            String delimiter = TeltevikPrivateConfig.getInstance().delimiterString;

            int startSubphraseIndex = message.toString().indexOf(delimiter);

            if (startSubphraseIndex == -1) {
                result.setError("Could not find startSubphrase:" + message);
                break;
            }

            // Each delete removes a single char, so the delimiter is taken to be one char,
            // matching what the encoder writes.
            message = message.delete(startSubphraseIndex, startSubphraseIndex + 1);
            result.addDelete(startSubphraseIndex, startSubphraseIndex + 1);

            int endSubphraseIndex = message.toString().indexOf(delimiter);

            if (endSubphraseIndex == -1) {
                result.setError("Could not find endSubphrase:" + message);
                break;
            }

            // For the viral icon, the text between the first two delimiters, which is the viral
            // message and URL, is deleted too, and the closing delimiter is searched for again.
            // These deletes are recorded, so the editable loses that text as well.
            if (iconId == TeltevikPrivateConfig.getInstance().viralLinkImageId) {
                message = message.delete(startSubphraseIndex, endSubphraseIndex);
                result.addDelete(startSubphraseIndex, endSubphraseIndex);
                endSubphraseIndex = message.toString().indexOf(delimiter);

                if (endSubphraseIndex == -1) {
                    result.setError("Could not find endSubphrase:" + message);
                    break;
                }
            }

            message = message.delete(endSubphraseIndex, endSubphraseIndex + 1);
            result.addDelete(endSubphraseIndex, endSubphraseIndex + 1);

            int endPhraseIndex = message.toString().indexOf(delimiter);

            if (endPhraseIndex == -1) {
                result.setError("Could not find endPhrase:" + message);
                break;
            }

            message = message.delete(endPhraseIndex, endPhraseIndex + 1);
            result.addDelete(endPhraseIndex, endPhraseIndex + 1);

            // The viral icon adds no icon entry, because its phrase has been removed from the
            // message.
            if (iconId == TeltevikPrivateConfig.getInstance().viralLinkImageId) {
                result.setMessage(message);
                continue;
            }

            String replacementText = message.subSequence(startSubphraseIndex, endSubphraseIndex).toString();

            String phraseName = message.subSequence(startPhraseIndex, endPhraseIndex).toString();

            // An id the parser does not know still decodes, using a placeholder icon whose phrase
            // is named after the received text.
            IconData icon = parser.getIconById(iconId);
            if (icon == null) {
                // unknown icon id: create placeholder icon and phrase definitions
                Log.v(TAG, "Could not find icon and phrase definitions for icon id: " + iconId
                        + ". So, creating new ones. Message: " + message);
                icon = new IconData(iconId, "Unknown", false, null, null, AssetType.Emoticons, AssetProvider.Teltevik, false);
                icon.primaryPhrase = new Phrase(phraseName, icon);
            }
            // phraseName is lower-cased as in encodeInternal; replacementText keeps its case.
            result.addIcon(startPhraseIndex, startSubphraseIndex, replacementText, phraseName.toLowerCase(Locale.US), icon,
                    IconSelectionOrigin.Unknown);
            result.setMessage(message);
        }

        if (AnalyticsReporter.isInitialized()) {
        }
        return result;
    }

    /**
     * <p>
     * Finds the first index in the {@code String} that matches any of the {@code String}s in {@code searchStrs}.
     * </p>
     * <p/>
     * <p>
     * A {@code null} String will return {@code -1}. A {@code null} or zero length search then this method will always return
     * {@code -1}.
     * </p>
     * <p/>
     * <pre>
     *  indexOfAny(null, *)                = -1
     *  indexOfAny("", *)                  = -1
     *  indexOfAny(*, null)                = -1
     *  indexOfAny(*, [])                  = -1
     *  indexOfAny("zzabyycdxx",["ab","cd"]) = 2
     *  indexOfAny("zzabyycdxx",["cd","ab"]) = 2
     *  indexOfAny("zzabyycdxx",["mn","op"]) = -1
     *  indexOfAny("zzabyycdxx",["zab","aby"]) = 1
     *  indexOfAny("zzabyycdxx",[""])      = 0
     *  indexOfAny("",[""])                = 0
     * </pre>
     *
     * @param str
     *            the {@code String} to check, may be null
     * @param searchStrs
     *            the {@code substrings} to search for, may be null
     * @return the first index of any of the searchStrs in str, -1 if no match
     */
    private static int indexOfAny(String str, String[] searchStrs) {
        // Null entries in searchStrs are skipped, and MAX_VALUE marks that nothing has been found
        // yet.
        if ((str == null) || (searchStrs == null)) {
            return INDEX_NOT_FOUND;
        }
        final int sz = searchStrs.length;
        // set max int as the lower value
        int ret = Integer.MAX_VALUE;
        int tmp = 0;
        for (String search : searchStrs) {
            if (search == null) {
                continue;
            }
            tmp = str.indexOf(search);
            if (tmp == -1) {
                continue;
            }

            if (tmp < ret) {
                ret = tmp;
            }
        }

        return (ret == Integer.MAX_VALUE) ? INDEX_NOT_FOUND : ret;
    }

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * 
     * @param decoderResult
     *            may be null
     */
    private static int parseUnicodeCharsToInt(TeltevikDecoderResult decoderResult, String source) {
        // Reverses the digit substitution done by encodeTeltevikMessageV2, then parses the result
        // in decoderRadix. Returns -1 for an empty string and for text that does not parse. The
        // error is recorded only when a decoder result is given; callers without one rely on the
        // -1.
        String baseDecoderRadixString = source;
        // map the codepoint strings back to digits of the decoder radix.
        for (int i = 0; i < TeltevikPrivateConfig.getInstance().decoderRadix; i++) {
            baseDecoderRadixString = baseDecoderRadixString.replace(
                    TeltevikPrivateConfig.getInstance().decoderCodepointStrings[i],
                    Integer.toString(i, TeltevikPrivateConfig.getInstance().decoderRadix));
        }

        Integer result = -1;
        if (baseDecoderRadixString.length() > 0) {
            try {
                result = Integer.valueOf(baseDecoderRadixString, TeltevikPrivateConfig.getInstance().decoderRadix);
            } catch (NumberFormatException ex) {
                if (decoderResult != null) {
                    decoderResult.setError("Could not parse chars to int: " + source, ex);
                }
            }
        }

        return result;
    }

    /**
     * Gives the text as the user wrote it: icons are collected as for encoding, then written back
     * as their original text or removed, with no ids or delimiters.
     */
    static String getOriginalString(Spannable source, boolean alsoConvertNonContextualIconsToText, boolean expectSuggestionSpans) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        TeltevikDecoderResult decoderResult = encodeInternal(source, expectSuggestionSpans);

        return encodeTeltevikMessageV2(decoderResult, false, true, alsoConvertNonContextualIconsToText);
    }

    /**
     * Removes info spans over the whole text; decodeMessage calls this when there is no info
     * displayer.
     */
    private static void removeAllTextViewSpecificSpans(Spannable spannable) {
        ITeltevikIconInfoSpan[] spans = spannable.getSpans(0, spannable.length(), ITeltevikIconInfoSpan.class);
        if (spans == null || spans.length == 0) {
            return;
        }
        for (ITeltevikIconInfoSpan span : spans) {
            spannable.removeSpan(span);
        }
    }

    /**
     * Removes word marker spans over the whole text and, after them, suggestion spans; it returns
     * as soon as one lookup finds none.
     */
    private static void removeAllEditTextSpecificSpans(Spannable spannable) {
        ITeltevikWordMarkerSpan[] bcSpans = spannable.getSpans(0, spannable.length(), ITeltevikWordMarkerSpan.class);
        if (bcSpans == null || bcSpans.length == 0) {
            return;
        }
        for (ITeltevikWordMarkerSpan span : bcSpans) {
            spannable.removeSpan(span);
        }

        TeltevikSuggestionSpan[] sSpans = spannable.getSpans(0, spannable.length(), TeltevikSuggestionSpan.class);
        if (sSpans == null || sSpans.length == 0) {
            return;
        }
        for (TeltevikSuggestionSpan span : sSpans) {
            spannable.removeSpan(span);
        }
    }

    /**
     * Removes word marker, suggestion and image spans over the whole text; each type is looked up
     * even when another has none.
     */
    static void removeAllTeltevikSpans(Spannable spannable) {
        ITeltevikWordMarkerSpan[] bcSpans = spannable.getSpans(0, spannable.length(), ITeltevikWordMarkerSpan.class);
        if (bcSpans != null && bcSpans.length != 0) {
            for (ITeltevikWordMarkerSpan span : bcSpans) {
                spannable.removeSpan(span);
            }
        }

        TeltevikSuggestionSpan[] sSpans = spannable.getSpans(0, spannable.length(), TeltevikSuggestionSpan.class);
        if (sSpans != null && sSpans.length != 0) {
            for (TeltevikSuggestionSpan span : sSpans) {
                spannable.removeSpan(span);
            }
        }

        ITeltevikImageSpan[] iSpans = spannable.getSpans(0, spannable.length(), ITeltevikImageSpan.class);
        if (iSpans != null && iSpans.length != 0) {
            for (ITeltevikImageSpan span : iSpans) {
                spannable.removeSpan(span);
            }
        }

    }

    /**
     * Checks if a single icon is the only content of the provided text (whitespace is trimmed). Returns the URL directly to the
     * sticker.
     *
     * @param text
     *            - The text containing Teltevik sticker data.
     * @return URL of the Teltevik sticker in the text or null.
     */
    public static String getTeltevikStickerUrl(CharSequence text) {
        // Skips leading spaces, then reads the text as a series of items that must form one plain
        // emoji or one encoded Emoticons or Emoji icon, optionally together with viral link
        // sequences, with nothing else but whitespace. A second icon, an animated gif, a viral
        // link alone or a malformed sequence gives null. The returned URL is for the big image.
        long startTime = System.currentTimeMillis();

        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        IconData icon = null;

        if (TextUtils.isEmpty(text)) {
            return null;
        }
        int offset = 0;
        int length = text.length();
        for (; offset < length; offset++) {
            if (text.charAt(offset) != ' ') {
                break;
            }
        }
        String string = text.subSequence(offset, length).toString();

        if (TextUtils.isEmpty(string)) {
            return null;
        }

        int skip = 0;
        int numIconsFound = 0;

        while (true) {
            int iconIdSequenceLocation = indexOfAny(string, TeltevikPrivateConfig.getInstance().decoderCodepointStrings);

            // With no id at the very start, either text follows an icon already found, which
            // rejects the text, or the start may be a plain emoji.
            if (iconIdSequenceLocation != 0) {
                if (numIconsFound != 0) {
                    // a decoded character sequence was found but not in the start of the message
                    return null;
                }

                int end = 0;
                // Only the first 6, 4 or 2 chars are searched, the largest count that fits. A
                // 1-char text gets end 0, finds nothing and returns null.
                if (string.length() >= 6) {
                    end = 6;
                } else if (string.length() >= 4) {
                    end = 4;
                } else if (string.length() >= 2) {
                    end = 2;
                }
                JsonParser parser = TeltevikPhraseReplacementData.getDataParser();

                for (int i = 0; i < end && icon == null; i += skip) {
                    skip = 0;
                    int unicode = Character.codePointAt(string, i);
                    skip = Character.charCount(unicode);
                    if (unicode > 255) {
                        icon = parser.getEmoji(unicode);
                    }
                    boolean secondUnicodeExists = false;
                    int followUnicode = -1;
                    if (icon == null && i + skip < end) {
                        followUnicode = Character.codePointAt(string, i + skip);
                        icon = parser.getEmoji(new int[] { unicode, followUnicode });
                        if (icon != null) {
                            secondUnicodeExists = true;
                            skip += Character.charCount(followUnicode);
                        }
                    }
                    if (icon != null && i + skip < end) {
                        int nextUnicode = Character.codePointAt(string, i + skip);
                        if (nextUnicode == EmojiWithVarientSelector.EMOJI_VARIENT_SELECTOR) {
                            IconData oldIcon = icon;
                            if (secondUnicodeExists) {
                                icon = parser.getEmojiWithVarientSelector(new int[] { unicode, followUnicode });
                            } else {
                                icon = parser.getEmojiWithVarientSelector(unicode);
                            }
                            if (icon == null) {
                                icon = new EmojiWithVarientSelector(oldIcon);
                                parser.addEmojiWithVarientSelector(icon);
                            }
                            skip += Character.charCount(nextUnicode);
                        }
                    }
                }
                if (icon == null) {
                    return null;
                }
                // The matched chars are cut off and the rest trimmed; an empty rest means the
                // emoji was the whole text.
                numIconsFound++;
                string = string.substring(skip);

                string = string.trim();

                if (TextUtils.isEmpty(string)) {
                    break;
                }

                continue;
            }

            // Found the decoder codepoint string at the beginning of the text
            String lengthBitString = string.substring(iconIdSequenceLocation, iconIdSequenceLocation + 1);

            // the number stored is the number of additional chunks.
            int lengthBit = parseUnicodeCharsToInt(null, lengthBitString) + 1;
            int sequenceLength = TeltevikPrivateConfig.getInstance().decoderChunkSize * lengthBit;
            int encodeSequenceLocationEnd = iconIdSequenceLocation + sequenceLength;

            if (string.length() < encodeSequenceLocationEnd) {
                Log.w(true, TAG, "Received string with sequence end out of the string: " + string);
                return null;
            }

            String encodingString = string.substring(iconIdSequenceLocation + 1, encodeSequenceLocationEnd);
            // no decoder result to report parse errors to
            int iconId = parseUnicodeCharsToInt(null, encodingString);
            if (iconId < 0) {
                Log.w(true, TAG, "Length < 0: " + string);
                return null;
            }

            // An animated gif id rejects the text outright.
            if (iconId == TeltevikPrivateConfig.getInstance().animatedGifImageId) {
                // animated gifs are not supported by this method.
                return null;
            }
            // delete the icon id and then continue to the next icons.
            int startPhraseIndex = iconIdSequenceLocation;
            string = string.substring(encodeSequenceLocationEnd);

            String delimiter = TeltevikPrivateConfig.getInstance().delimiterString;

            int startSubphraseIndex = string.indexOf(delimiter);

            if (startSubphraseIndex == -1) {
                Log.w(true, TAG, "Could not find startSubphrase: " + string);
                return null;
            }

            string = string.substring(startSubphraseIndex + 1);
            int endSubphraseIndex = string.indexOf(delimiter);

            if (endSubphraseIndex == -1) {
                Log.w(true, TAG, "Could not find endSubphrase: " + string);
                return null;
            }

            // For the viral icon, the viral text up to the closing delimiter is skipped by moving
            // the cut point to that delimiter.
            if (iconId == TeltevikPrivateConfig.getInstance().viralLinkImageId) {
                string = string.substring(endSubphraseIndex);
                endSubphraseIndex = 0;
            }

            string = string.substring(endSubphraseIndex + 1);
            int endPhraseIndex = string.indexOf(delimiter);

            if (endPhraseIndex == -1) {
                Log.w(true, TAG, "Could not find endPhrase: " + string);
                return null;
            }

            string = string.substring(endPhraseIndex + 1);

            // A viral sequence never counts as an icon. When it ends the text, the result stands
            // only if one icon came before it; otherwise the loop continues and the empty rest
            // leads to null.
            if (iconId == TeltevikPrivateConfig.getInstance().viralLinkImageId) {
                string = string.trim();

                if (TextUtils.isEmpty(string) && numIconsFound == 1) {
                    break;
                } else {
                    continue;
                }
            }

            // A second encoded icon rejects the text.
            if (numIconsFound > 0) {
                // a sticker was already found
                return null;
            }

            icon = TeltevikPhraseReplacementData.getDataParser().getIconById(iconId);
            if (icon == null) {
                // unknown icon id: create placeholder icon and phrase definitions
                Log.v(TAG, "Could not find icon and phrase definitions for icon id: " + iconId
                        + ". So, creating new ones. Message: " + string);
                icon = new IconData(iconId, "Unknown", false, null, null, AssetType.Emoticons, AssetProvider.Teltevik, false);
                icon.primaryPhrase = new Phrase("unknown", icon);
            }
            // Only the Emoticons and Emoji asset types count as stickers here.
            if (icon.assetType != AssetType.Emoticons && icon.assetType != AssetType.Emoji) {
                return null;
            }

            numIconsFound++;
            string = string.trim();

            if (TextUtils.isEmpty(string)) {
                break;
            }
        }

        // Timing is reported only on the paths that reach the end; every early return skips it.
        if (AnalyticsReporter.isInitialized()) {
            AnalyticsReporter.ReportTiming(Verbosity.Verbose, startTime, "Is Message Teltevik Sticker", "Is Message Teltevik Sticker",
                    String.valueOf(length), TAG, "num chars");
        }

        // icon holds the last icon found; the call asks for its big image URL.
        return TeltevikPrivateConfig.getInstance().getIconUrl(icon, true, false);
    }

}
