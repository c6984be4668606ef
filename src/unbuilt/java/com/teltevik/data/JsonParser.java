/*
 * Loads a keywords JSON file into in-memory lookup tables: icons by id, emoji icons, phrases whose
 * names share one char buffer, commercial phrases, and an asset type → category → family → icons
 * tree. parseDataFile decodes the whole text with Gson. On any other failure it retries with an
 * org.json parse, and when memory runs out it falls back to a streaming Gson parse, resetting
 * state with init() and reopening the input before each retry. The whole-text routes end in
 * extractInfoFromKeywordsFile, which builds icons before anything that looks them up; the
 * streaming route applies sections in file order. Getters then read the built tables.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import com.teltevik.AssetType;
import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor runs init(), so every field that init() sets is non-null before the first parse
 * and before any getter runs; parseDataFile then replaces those fields with tables built from the
 * file.
 */
public class JsonParser {

    private static final String TAG = "TeltevikKeywordsJsonParser";
    /**
     * A static instance that has only been through init(), so every lookup table in it is empty.
     */
    static JsonParser emptyInstance = new JsonParser();

    /**
     * Phrases keyed by name, built by parsePhrases; primary phrases and animated gif builders are
     * also looked up here by name.
     */
    private PhrasesHashSet mPhrases;
    /**
     * Every icon by int id, built from iconFamilies; among the steps that create icons for ids
     * missing from the families, only parsePrimaryPhrases adds them here.
     */
    private IconsHashSet mIcons;
    /**
     * Icons whose ids fall inside the file's emoji id range, a subset of the icons in mIcons.
     */
    private EmojiHashSet mEmoji;
    /**
     * Filled only through addEmojiWithVarientSelector; parseIconFamilies and init() replace it
     * with an empty set.
     */
    private EmojiHashSet mEmojiWithVarientSelector;
    /**
     * One shared character buffer that holds every phrase name back to back; each Phrase refers to
     * its slice by start offset and length.
     */
    private Chars mChars;
    /**
     * The commercial icons, phrases and name buffer are kept apart from the regular tables; they
     * stay null until parseCommercialPhrases builds them, and init() does not reset them.
     */
    private IconsHashSet mCommercialIcons;
    private PhrasesHashSet mCommercialPhrases;
    private Chars mCommercialChars;
    /**
     * The last parsed file object, kept for its version and superCategoriesToIcons after
     * nullLeftovers drops its raw sections.
     */
    private KeywordsFile mKeywordsFile;
    /**
     * Asset type → category → family → icons, in first-seen order at each level;
     * parseSuperCategoriesToIconFamilies appends to it and only init() empties it.
     */
    private LinkedHashMap<AssetType, LinkedHashMap<String, LinkedHashMap<String, List<IconData>>>> mAssetsCategoriesFamiliesIcons;
    /**
     * A phrase name that may appear with no icons without a warning being logged.
     */
    private static final String REVERT_TO_TEXT_ICON_NAME = "revert_to_text.png";
    /**
     * Family name given to icons created for ids that no family lists.
     */
    private static final String UNKNOWN = "UNKNOWN";

    /**
     * Supplies the keywords data. parseDataFile may call getStream up to three times (first try,
     * manual retry, streaming retry), so each call must return a new stream positioned at the
     * start of the data.
     */
    public interface InputStreamProvider {
        public InputStream getStream() throws FileNotFoundException;
    }

    /**
     * Runs init() so every table and the file object exist before any parse or getter.
     */
    public JsonParser() {
        init();
    }

    /**
     * Control takes one of four routes: Gson on the full text; a streaming parse on
     * OutOfMemoryError; on any other failure a manual org.json parse of the text; and, if the
     * manual parse fails or runs out of memory, a streaming parse. When every route fails, init()
     * leaves the parser empty. Only a FileNotFoundException from the first getStream call escapes,
     * because that call sits outside the try.
     */
    void parseDataFile(InputStreamProvider inputStreamProvider)
            throws FileNotFoundException {
        // A null provider or a null stream returns without touching the current tables.
        if (inputStreamProvider == null) {
            Log.e(true, TAG,
                    "Received null input stream provider, not parsing.");
            return;
        }

        // The first of up to three getStream calls; loadTextFile consumes and closes this stream.
        InputStream inputStream = inputStreamProvider.getStream();
        if (inputStream == null) {
            Log.e(true, TAG, "Received null input stream, not parsing.");
            return;
        }

        KeywordsFile keywordsFile = null;
        try {
            // Timing starts before the read, so the reported duration includes loading the text.
            long startTime = System.currentTimeMillis();
            // Reads the whole stream into one String, which also closes the stream.
            String jsontext = loadTextFile(inputStream);
            long jsonTextLength = jsontext.length();

            // Empty text returns with the tables as they were before the call and reports no
            // timing.
            if (TextUtils.isEmpty(jsontext)) {
                Log.e(true, TAG, "Empty json text, doing nothig");
                return;
            }

            // Decoding the whole text at once can exhaust memory on large files; that error is
            // caught below and sends control to the streaming parser.
            keywordsFile = KeywordsFile.parseFromJson(jsontext);

            // Any Throwable thrown from here other than OutOfMemoryError, including the
            // IllegalArgumentExceptions of the parse steps, leads to the manual parse below.
            extractInfoFromKeywordsFile(keywordsFile);

            // Timing is reported only when the analytics reporter has been initialized.
            if (AnalyticsReporter.isInitialized()) {
                AnalyticsReporter.ReportTiming(
                        TeltevikConfiguration.Verbosity.Info, startTime,
                        "Performance", "Create Data From Json with gson",
                        "num Json chars: " + jsonTextLength, TAG, "num chars");
            }
            return;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is caught before the general Throwable handler, so memory failures
            // skip the manual parse, which would load the whole text again. keywordsFile is
            // non-null here only if Gson finished before memory ran out, so the log shows a
            // version only in that case.
            Log.w(true,
                    TAG,
                    "Received out of memory error while parsing json - trying to parse stream. Version is: "
                            + (keywordsFile == null ? "null"
                            : keywordsFile.version), e);
            // Try to parse from stream
            keywordsFile = null;
            try {
                long startTime = System.currentTimeMillis();
                // Clears anything the failed attempt added to the tables before parsing again.
                init();
                try {
                    // Close first input stream even if provider is reused
                    inputStream.close();
                } catch (Throwable t) { // Don't care, could throw exceptions
                }
                // loadTextFile consumed and closed the first stream, so the provider must hand out
                // a new one.
                inputStream = inputStreamProvider.getStream();
                if (inputStream == null) {
                    Log.e(true, TAG,
                            "Received null input stream after out of mem error, not parsing.");
                    return;
                }
                // Builds the tables section by section straight from the stream and sets
                // mKeywordsFile itself.
                parseStream(inputStream);
                if (AnalyticsReporter.isInitialized()) {
                    AnalyticsReporter
                            .ReportTiming(
                                    TeltevikConfiguration.Verbosity.Info,
                                    startTime,
                                    "Performance",
                                    "Create Data From Json from stream",
                                    "num Json chars: unknown", TAG, "num chars");
                }
            } catch (Throwable t) {
                // keywordsFile was cleared above and nothing on this path sets it, so the logged
                // version is always "null" here.
                Log.e(true,
                        TAG,
                        "Could not parse keywords JSON from stream after out of memory!! Version is: "
                                + (keywordsFile == null ? "null"
                                : keywordsFile.version), t);
                // Leaves an empty parser instead of one half filled by the failed stream parse.
                init();
            }
            return;
        } catch (Throwable e) {
            // Handles every non-memory failure of the Gson route, such as malformed JSON or an
            // exception thrown in extractInfoFromKeywordsFile.
            Log.w(true,
                    TAG,
                    "Could not parse keywords JSON!! with gson. Trying manually. Version is: "
                            + (keywordsFile == null ? "null"
                            : keywordsFile.version), e);
            // Try to parse manually
            keywordsFile = null;
            try {
                long startTime = System.currentTimeMillis();
                // Resets the tables so the manual parse starts from empty ones.
                init();
                try {
                    // Close first input stream even if provider is reused
                    inputStream.close();
                } catch (Throwable t) { // Don't care, could throw exceptions
                }
                inputStream = inputStreamProvider.getStream();
                if (inputStream == null) {
                    Log.e(true, TAG,
                            "Received null input stream after error, not parsing.");
                    return;
                }
                // jsontext from the first try is out of scope here, so the text is loaded again
                // from the new stream.
                String jsontext = loadTextFile(inputStream);
                long jsonTextLength = jsontext.length();

                // init() has already run at this point, so empty text leaves the parser empty.
                if (TextUtils.isEmpty(jsontext)) {
                    Log.i(TAG, "Empty json text, doing nothig");
                    return;
                }

                // An org.json parse that fills the same KeywordsFile shape that Gson fills, with
                // defaults for the optional counts.
                keywordsFile = parseManually(jsontext);

                extractInfoFromKeywordsFile(keywordsFile);

                if (AnalyticsReporter.isInitialized()) {
                    AnalyticsReporter.ReportTiming(
                            TeltevikConfiguration.Verbosity.Info, startTime,
                            "Performance", "Create Data From Json manually",
                            "num Json chars: " + jsonTextLength, TAG,
                            "num chars");
                    // Records which Gson failure the manual parse recovered from, tagged with the
                    // parsed version.
                    GoogleAnalyticsReporter.reportEvent(
                            TeltevikConfiguration.Verbosity.Info,
                            TAG,
                            "Finished manual parse successfully after Exception: "
                                    + e.getMessage(), keywordsFile.version, 0L);
                }

            } catch (OutOfMemoryError e1) {
                // Running out of memory on the manual route also falls back to the stream parser,
                // the same way as the first handler.
                Log.w(true,
                        TAG,
                        "Received out of memory error while parsing json manually - trying to parse stream. Version is: "
                                + (keywordsFile == null ? "null"
                                : keywordsFile.version), e1);
                // Try to parse from stream
                keywordsFile = null;
                try {
                    long startTime = System.currentTimeMillis();
                    init();
                    try {
                        // Close first input stream even if provider is reused
                        inputStream.close();
                    } catch (Throwable t) { // Don't care, could throw exceptions
                    }
                    // The stream from the manual attempt was consumed, so a third stream is
                    // requested.
                    inputStream = inputStreamProvider.getStream();
                    if (inputStream == null) {
                        Log.e(true,
                                TAG,
                                "Received null input stream after out of mem error when parsing manually, not parsing.");
                        return;
                    }
                    parseStream(inputStream);
                    if (AnalyticsReporter.isInitialized()) {
                        AnalyticsReporter
                                .ReportTiming(
                                        TeltevikConfiguration.Verbosity.Info,
                                        startTime,
                                        "Performance",
                                        "Create Data From Json from stream after oom exception when parsing manually",
                                        "num Json chars: unknown", TAG,
                                        "num chars");
                    }
                } catch (Throwable e2) {
                    Log.e(true,
                            TAG,
                            "Could not parse keywords JSON from stream after out of memory when trying to parse manually!! Version is: "
                                    + (keywordsFile == null ? "null"
                                    : keywordsFile.version), e2);
                    // Every route has failed, so the parser ends empty.
                    init();
                }
            } catch (Throwable e1) {
                // Any other failure on the manual route, such as a key that org.json requires
                // being missing, also ends in a streaming attempt, which reads only the keys it
                // knows and skips the rest.
                Log.w(true,
                        TAG,
                        "Received error while parsing json manually - trying to parse stream. Version is: "
                                + (keywordsFile == null ? "null"
                                : keywordsFile.version), e1);
                // Try to parse from stream
                keywordsFile = null;
                try {
                    long startTime = System.currentTimeMillis();
                    init();
                    try {
                        // Close first input stream even if provider is reused
                        inputStream.close();
                    } catch (Throwable t) { // Don't care, could throw exceptions
                    }
                    inputStream = inputStreamProvider.getStream();
                    if (inputStream == null) {
                        Log.e(true,
                                TAG,
                                "Received null input stream after error when parsing manually, not parsing.");
                        return;
                    }
                    parseStream(inputStream);
                    if (AnalyticsReporter.isInitialized()) {
                        AnalyticsReporter
                                .ReportTiming(
                                        TeltevikConfiguration.Verbosity.Info,
                                        startTime,
                                        "Performance",
                                        "Create Data From Json from stream after exception when parsing manually",
                                        "num Json chars: unknown", TAG,
                                        "num chars");

                        // Uses mKeywordsFile.version because the local keywordsFile is null on
                        // this path; parseStream stored the parsed file in mKeywordsFile.
                        GoogleAnalyticsReporter
                                .reportEvent(
                                        TeltevikConfiguration.Verbosity.Info,
                                        TAG,
                                        "Finished stream parse successfully after Exception in manual parse: "
                                                + e1.getMessage(),
                                        mKeywordsFile.version, 0L);
                    }
                } catch (Throwable e2) {
                    Log.e(true,
                            TAG,
                            "Could not parse keywords JSON from stream after error when trying to parse manually!! Version is: "
                                    + (keywordsFile == null ? "null"
                                    : keywordsFile.version), e2);
                    init();
                }
            }
        }

    }

    /**
     * Fills missing sections with empty maps, derives missing counts, then builds every table from
     * keywordsFile in a fixed order. A section that is null, or empty in any version other than
     * "0.0", is logged and replaced with an empty map, so the steps below can iterate without null
     * checks. Every step after parseIconFamilies looks icons up in mIcons, and
     * parsePhraseToAnimatedGifs looks phrases up in mPhrases, so this order must be kept.
     */
    @SuppressLint("UseSparseArrays")
    private void extractInfoFromKeywordsFile(KeywordsFile keywordsFile)
            throws IOException {
        // A missing version discards the whole decoded file and continues with a fresh
        // KeywordsFile, so the decoded contents are ignored.
        if (keywordsFile.version == null) {
            Log.e(true, TAG, "No kw version definition in kw file");
            keywordsFile = new KeywordsFile();
        }

        if (keywordsFile.superCategoriesToIcons == null
                || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.superCategoriesToIcons
                .isEmpty())) {
            Log.e(true, TAG,
                    "No super categories to tab icons definition in kw file with version: "
                            + keywordsFile.version);
            keywordsFile.superCategoriesToIcons = new LinkedHashMap<String, String>();
        }

        if (keywordsFile.primaryPhrases == null
                || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.primaryPhrases
                .isEmpty())) {
            Log.e(true, TAG,
                    "No primary phrases definition in kw file with version: "
                            + keywordsFile.version);
            keywordsFile.primaryPhrases = new HashMap<Long, String>();
        }

        // lockedIcons may be empty in any version; only a missing array is replaced.
        if (keywordsFile.lockedIcons == null) {
            Log.w(keywordsFile.lockedIcons == null, TAG,
                    "No locked icons definition in kw file with version: "
                            + keywordsFile.version);
            keywordsFile.lockedIcons = new long[0];
        }

        if (keywordsFile.phrasesToIcons == null
                || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.phrasesToIcons
                .isEmpty())) {
            Log.e(true, TAG,
                    "No phrases to icons definition in kw file with version: "
                            + keywordsFile.version);
            keywordsFile.phrasesToIcons = new HashMap<String, HashMap<String, Long[]>>();
        }

        if (keywordsFile.iconFamilies == null
                || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.iconFamilies
                .isEmpty())) {
            Log.e(true, TAG,
                    "No families definition in kw file with version: "
                            + keywordsFile.version);
            keywordsFile.iconFamilies = new HashMap<String, ArrayList<Long>>();
        }

        if (keywordsFile.iconIdsToEmojiUnicodes == null
                || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.iconIdsToEmojiUnicodes
                .isEmpty())) {
            Log.e(true, TAG,
                    "No icon ids to emojis definition in kw file with version: "
                            + keywordsFile.version);
            keywordsFile.iconIdsToEmojiUnicodes = new HashMap<Long, String>();
        }

        if (keywordsFile.superCategoriesToIconFamilies == null
                || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.superCategoriesToIconFamilies
                .isEmpty())) {
            Log.e(true, TAG,
                    "No super categories to icon families definition in kw file with version: "
                            + keywordsFile.version);
            keywordsFile.superCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String, Long[]>>();
        }

        // The commercial and animated gif sections are optional in every version, so only null is
        // replaced and an empty map passes through.
        if (keywordsFile.phrasesToCommercialIcons == null) {
            Log.e(true, TAG,
                    "No phrases to commercial icons defined in kw file with version: "
                            + keywordsFile.version);
            keywordsFile.phrasesToCommercialIcons = new HashMap<String, Long>();
        }

        if (keywordsFile.phraseToAnimatedGifs == null) {
            Log.e(true, TAG, "No phrase To Animated Gifs defined in kw file with version: "
                    + keywordsFile.version);
            keywordsFile.phraseToAnimatedGifs = new HashMap<String, HashMap<String, String[]>>();
        }

        // A negative count is treated as not given and is derived: families {a:[1,2], b:[3]} give
        // iconsCount 3, which then sizes mIcons.
        if (keywordsFile.iconsCount < 0) {
            keywordsFile.iconsCount = 0;
            for (ArrayList<Long> value : keywordsFile.iconFamilies.values()) {
                keywordsFile.iconsCount += value.size();
            }
        }
        parseIconFamilies(keywordsFile);

        // Derived from the number of phrase names; for 50 phrases, numPhraseChars becomes 500, ten
        // chars per phrase.
        if (keywordsFile.numPhrases < 0) {
            keywordsFile.numPhrases = keywordsFile.phrasesToIcons.size();
        }
        if (keywordsFile.numPhraseChars < 0) {
            keywordsFile.numPhraseChars = keywordsFile.numPhrases * 10;
        }
        // No reader is passed, so parsePhrases walks the decoded phrasesToIcons map.
        parsePhrases(keywordsFile, null, null);
        parsePrimaryPhrases(keywordsFile);
        parseLockedIcons(keywordsFile);
        parseSuperCategoriesToIconFamilies(keywordsFile);
        parseCommercialPhrases(keywordsFile);
        parsePhraseToAnimatedGifs(keywordsFile);

        // Drops the raw sections that no later code reads; superCategoriesToIcons and version stay
        // for the getters.
        nullLeftovers(keywordsFile);

        // Stored only after every step has succeeded, so an exception above leaves the previous
        // file object in place.
        mKeywordsFile = keywordsFile;
    }

    /**
     * Attaches a per-phrase animated gif builder from phraseToAnimatedGifs. When there are no
     * entries, every phrase instead gets the default builder if the private config flag allows it.
     * Names with no matching Phrase are skipped.
     */
    private void parsePhraseToAnimatedGifs(KeywordsFile keywordsFile) {
        if (keywordsFile.phraseToAnimatedGifs == null || keywordsFile.phraseToAnimatedGifs.isEmpty()) {
            addDefaultAnimatedGifProviderToPhrase();
            return;
        }

        // Matches are looked up in mPhrases as it stands, so phrases must already be built; in
        // parseStream that requires phrasesToIcons to come before phraseToAssetIds.
        if (mPhrases == null){
            return;
        }

        for (Map.Entry<String, HashMap<String, String[]>> entry : keywordsFile.phraseToAnimatedGifs.entrySet()) {
            String key = entry.getKey();
            HashMap<String, String[]> value = entry.getValue();
            Phrase phrase = mPhrases.get(key);
            if (phrase != null) {
                phrase.animatedGifsPhraseAssetBuilder = new AnimatedGifPhraseAssetInfoBuilder(value);
            }
        }
    }

    /**
     * Gives every built phrase the shared DEFAULT builder, and only when TeltevikPrivateConfig
     * enables it.
     */
    private void addDefaultAnimatedGifProviderToPhrase() {
        if (!TeltevikPrivateConfig.getInstance().addDefaultPhraseToAnimatedGif ||
                mPhrases == null){
            return;
        }

        for (Phrase phrase : mPhrases) {
            phrase.animatedGifsPhraseAssetBuilder = AnimatedGifPhraseAssetInfoBuilder.DEFAULT;
        }
    }

    /**
     * Turns the category → family → icon id table into mAssetsCategoriesFamiliesIcons, split by
     * each icon's asset type. The first pass resolves ids to IconData through mIcons and keeps
     * their order. The second pass files each icon under its asset type, category and family,
     * creating each level on first use. Example: category Animals, family Cats, icons A (type X)
     * and B (type Y) give X → {Recent: {Default: []}, Animals: {Cats: [A]}} and Y → {Recent:
     * {Default: []}, Animals: {Cats: [B]}}.
     */
    private void parseSuperCategoriesToIconFamilies(KeywordsFile keywordsFile) {
        LinkedHashMap<String, LinkedHashMap<String, IconData[]>> oldCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String, IconData[]>>();
        for (Map.Entry<String, LinkedHashMap<String, Long[]>> entry : keywordsFile.superCategoriesToIconFamilies
                .entrySet()) {
            String catName = entry.getKey();
            LinkedHashMap<String, Long[]> familiesToIcons = entry.getValue();
            LinkedHashMap<String, IconData[]> familiesToIconDatas = new LinkedHashMap<String, IconData[]>();
            for (Map.Entry<String, Long[]> entry2 : familiesToIcons.entrySet()) {
                String familyName = entry2.getKey();
                Long[] iconIds = entry2.getValue();
                int numIcons = iconIds.length;
                IconData[] icons = new IconData[numIcons];
                for (int i = 0; i < numIcons; i++) {
                    // The long id is narrowed with intValue() because mIcons is keyed by int.
                    IconData icon = mIcons.get(iconIds[i].intValue());
                    // A missing icon is logged but kept as null in the array. The regrouping loop
                    // below then skips it.
                    if (icon == null) {
                        Log.e(true, TAG, "Null icon: " + iconIds[i].intValue());
                    }
                    icons[i] = icon;
                }
                familiesToIconDatas.put(familyName, icons);
            }
            oldCategoriesToIconFamilies.put(catName, familiesToIconDatas);

        }
        for (Map.Entry<String, LinkedHashMap<String, IconData[]>> originalCategoryToFamiliesAndIcons : oldCategoriesToIconFamilies
                .entrySet()) {
            String catName = originalCategoryToFamiliesAndIcons.getKey();
            LinkedHashMap<String, IconData[]> originalFamiliesToIcons = originalCategoryToFamiliesAndIcons.getValue();
            for (Map.Entry<String, IconData[]> originalFamilyToIcons : originalFamiliesToIcons.entrySet()) {
                IconData[] originalFamilyIcons = originalFamilyToIcons.getValue();
                for (int i = 0; i < originalFamilyIcons.length; i++) {
                    if (originalFamilyIcons[i] == null) {
                        continue;
                    }
                    AssetType currentAsset = originalFamilyIcons[i].assetType;
                    LinkedHashMap<String, LinkedHashMap<String, List<IconData>>> categoriesToFamiliesAndIcons = mAssetsCategoriesFamiliesIcons.get(currentAsset);
                    // The first icon of a new asset type creates that type's tree with a leading
                    // "Recent" category holding an empty "Default" family, so Recent comes first
                    // in that type's category order.
                    if (categoriesToFamiliesAndIcons == null) {
                        categoriesToFamiliesAndIcons = new LinkedHashMap<String, LinkedHashMap<String, List<IconData>>>();
                        LinkedHashMap<String, List<IconData>> recentCategory = new LinkedHashMap<String, List<IconData>>();
                        recentCategory.put("Default", new ArrayList<IconData>());
                        categoriesToFamiliesAndIcons.put("Recent", recentCategory);
                        mAssetsCategoriesFamiliesIcons.put(originalFamilyIcons[i].assetType, categoriesToFamiliesAndIcons);
                    }

                    // A category or family appears under an asset type only if at least one of its
                    // icons has that type.
                    LinkedHashMap<String, List<IconData>> familiesToIcons = categoriesToFamiliesAndIcons.get(catName);
                    if (familiesToIcons == null) {
                        familiesToIcons = new LinkedHashMap<String, List<IconData>>();
                        categoriesToFamiliesAndIcons.put(catName, familiesToIcons);
                    }

                    String familyName = originalFamilyToIcons.getKey();
                    List<IconData> familyIcons = familiesToIcons.get(familyName);
                    if (familyIcons == null) {
                        familyIcons = new ArrayList<IconData>();
                        familiesToIcons.put(familyName, familyIcons);
                    }
                    familyIcons.add(originalFamilyIcons[i]);

                }
            }
        }
        // The id table is no longer needed once the tree is built.
        keywordsFile.superCategoriesToIconFamilies = null;
    }

    /**
     * Marks listed icons as locked. Listed ids not found in mIcons are logged and skipped.
     */
    private void parseLockedIcons(KeywordsFile keywordsFile) {
        long[] lockedIcons = keywordsFile.lockedIcons;
        // Each long is boxed to Long and narrowed to int for the lookup.
        for (Long iconId : lockedIcons) {
            IconData icon = mIcons.get(iconId.intValue());
            if (icon == null) {
                Log.e(true, TAG, "Null locked icon: " + iconId.intValue());
                continue;
            }
            icon.isLocked = true;
        }
        // Released after use, since nullLeftovers does not cover this field.
        keywordsFile.lockedIcons = null;
    }

    /**
     * For each icon id → phrase name entry, sets the icon's primaryPhrase. Entries with a null
     * name are skipped. An id missing from mIcons gets a new icon in the UNKNOWN family, which is
     * added to mIcons and, if the id is in the emoji range, to mEmoji, so later lookups by id find
     * it.
     */
    private void parsePrimaryPhrases(KeywordsFile keywordsFile) {
        Phrase phrase;
        IconData icon;
        for (Map.Entry<Long, String> entry : keywordsFile.primaryPhrases
                .entrySet()) {
            Long iconId = entry.getKey();
            String phraseName = entry.getValue();

            if (phraseName == null) {
                Log.w(false, TAG, "Phrase is null for icon id: " + iconId);
                continue;
            }

            phrase = mPhrases.get(phraseName);
            icon = mIcons.get(iconId.intValue());
            if (icon == null) {
                Log.e(true, TAG, "Null icon found when parsing primary phrases: " + iconId.intValue() + " . Phrase: " + phrase);
                // Try to create an icon with the information we have
                int id = iconId.intValue();
                boolean isEmoji = isEmoji(keywordsFile, id);
                IconData newIcon = IconDataFactory.iconData(iconId, UNKNOWN, keywordsFile, isEmoji);
                mIcons.put(newIcon);
                if (isEmoji) {
                    mEmoji.put(newIcon);
                }
                icon = newIcon;
            }
            // A name that is not among the parsed phrases gets a Phrase built from the name and
            // the icon; it is reachable only through icon.primaryPhrase, not through mPhrases.
            if (phrase == null) {
                phrase = new Phrase(phraseName, icon);
            }
            icon.primaryPhrase = phrase;
        }
    }

    /**
     * Builds the commercial tables from phrasesToCommercialIcons, sized by the file's commercial
     * counts, and replaces any built earlier.
     */
    private void parseCommercialPhrases(KeywordsFile keywordsFile) {
        if (noCommercialDatasToParse(keywordsFile)) {
            return;
        }
        int commercialPhrasesLength = keywordsFile.numOfCommercialPhrases;
        mCommercialIcons = new IconsHashSet(keywordsFile.commercialIconsCount);
        mCommercialPhrases = new PhrasesHashSet(commercialPhrasesLength);
        mCommercialChars = new Chars();
        // The name buffer starts at 20 chars per phrase, so 30 commercial phrases give 600.
        mCommercialChars.chars = new char[commercialPhrasesLength * 20];

        for (Map.Entry<String, Long> entry : keywordsFile.phrasesToCommercialIcons
                .entrySet()) {
            parseCommercialPhrase(keywordsFile, entry);
        }
    }

    /**
     * Adds one commercial phrase mapped to a single icon. Icons are looked up and stored only in
     * mCommercialIcons, never in mIcons, and each one created here gets the UNKNOWN family.
     */
    private void parseCommercialPhrase(KeywordsFile keywordsFile, Map.Entry<String, Long> commercialPharse) {
        String phraseName = commercialPharse.getKey();
        Long iconId = commercialPharse.getValue();
        IconData icon = mCommercialIcons.get(iconId.intValue());
        if (icon == null) {
            boolean isEmoji = isEmoji(keywordsFile, iconId.intValue());
            icon = IconDataFactory.iconData(iconId, UNKNOWN, keywordsFile, isEmoji);
            mCommercialIcons.put(icon);
        }
        // The name's start is the buffer size before the append, so the phrase covers the slice
        // [start, start + length); with 12 chars already stored, "coffee" gets start 12 and length
        // 6.
        int nameStartInArray = mCommercialChars.size;
        int nameLength = phraseName.length();
        mCommercialChars.add(phraseName);
        Phrase p = new Phrase(mCommercialChars, nameStartInArray, nameLength,
                new IconData[]{icon});
        mCommercialPhrases.put(p);
    }

    /**
     * True when either commercial count is zero or negative. parseManually defaults both counts to
     * -1, so a file without them skips commercial phrases even when phrasesToCommercialIcons has
     * entries; in parseStream, both counts must come before that map.
     */
    private boolean noCommercialDatasToParse(KeywordsFile keywordsFile) {
        return keywordsFile.numOfCommercialPhrases <= 0 ||
                keywordsFile.commercialIconsCount <= 0;
    }

    /**
     * Builds mPhrases and mChars from phrasesToIcons, either from the decoded map (jsonReader
     * null) or by reading the phrasesToIcons object entry by entry from jsonReader. Both modes go
     * through parsePhrase, and both start with a fresh mChars and mPhrases.
     */
    private void parsePhrases(KeywordsFile keywordsFile, JsonReader jsonReader,
                              Gson gson) throws IOException {
        mChars = new Chars();

        // In streaming mode these counts are whatever the file object holds when phrasesToIcons is
        // reached, so numPhrases and numPhraseChars must come earlier in the stream.
        if (keywordsFile.numPhrases < 0) {
            throw new IllegalArgumentException("numPhrases < 0");
        }

        if (keywordsFile.numPhraseChars < 0) {
            throw new IllegalArgumentException("numPhraseChars < 0");
        }

        mPhrases = new PhrasesHashSet(keywordsFile.numPhrases);

        // The initial buffer holds ten chars per phrase, so 200 phrases give 2000.
        mChars.chars = new char[keywordsFile.numPhrases * 10]; 
        
        if (jsonReader == null) {
            for (Map.Entry<String, HashMap<String, Long[]>> entry : keywordsFile.phrasesToIcons.entrySet()) {
                String phraseName = entry.getKey();
                HashMap<String, Long[]> subPhrasesToIcons = entry.getValue();
                parsePhrase(keywordsFile, phraseName, subPhrasesToIcons);
            }
            // The decoded map is released once every phrase is built.
            keywordsFile.phrasesToIcons = null;
            mChars.trim();
            Log.i(TAG, "Num of chars: " + mChars.size); 
        } else {
            // Use streaming method to avoid out of memory error
            jsonReader.beginObject();

            // Only one phrase's sub-phrase map is held at a time; Gson reads exactly that value
            // from the reader and leaves it at the next name.
            while (jsonReader.hasNext()) {
                String phraseName;
                HashMap<String, Long[]> subPhrasesToIcons;
                phraseName = jsonReader.nextName();
                subPhrasesToIcons = gson
                        .fromJson(
                                jsonReader,
                                new TypeToken<HashMap<String, Long[]>>() {
                                }.getType());
                parsePhrase(keywordsFile, phraseName, subPhrasesToIcons);
            }

            // Consumes the closing brace so parseStream's loop can continue with the next
            // top-level key.
            jsonReader.endObject();
            mChars.trim();
            Log.i(TAG, "Num of chars: " + mChars.size);

        }

    }

    /**
     * Adds one Phrase for each sub-phrase entry of a phrase name. The name is appended to mChars
     * for every entry, so a name with two sub-phrases is stored twice. An empty sub-phrase, or one
     * equal to the whole name, gives a plain Phrase. Otherwise a PhraseWithPartToReplace marks the
     * part at its first occurrence: "good morning" with "morning" gives start 5 and length 7.
     */
    private void parsePhrase(KeywordsFile keywordsFile, String phraseName, HashMap<String, Long[]> subPhrasesToIcons) {
        Phrase p;
        // No sub-phrases means no Phrase is made; only revert_to_text.png may be in this state
        // without a warning.
        if (subPhrasesToIcons == null || subPhrasesToIcons.isEmpty()) {
            if (!phraseName.equals(REVERT_TO_TEXT_ICON_NAME)) {
                Log.w(true, TAG, "No icons for phrase with name: " + phraseName + " in kw file with version: " + keywordsFile.version);
            }
            return;
        }
        for (Map.Entry<String, Long[]> entry2 : subPhrasesToIcons.entrySet()) {
            String subPhrase = entry2.getKey();
            Long[] iconIds = entry2.getValue();
            int numIcons = iconIds.length;
            IconData[] icons = new IconData[numIcons];
            for (int i = 0; i < numIcons; i++) {
                IconData icon = mIcons.get(iconIds[i].intValue());
                // Unlike in parsePrimaryPhrases, the icon made here for a missing id is used only
                // in this phrase's array and is not added to mIcons or mEmoji.
                if (icon == null) {
                    Log.e(true, TAG, "Null icon: " + iconIds[i].intValue());
                    // Try to create an icon with the information we have
                    int id = iconIds[i].intValue();
                    boolean isEmoji = isEmoji(keywordsFile, id);
                    icon = IconDataFactory.iconData(iconIds[i], UNKNOWN, keywordsFile, isEmoji);
                }
                icons[i] = icon;
            }
            int nameStartInArray = mChars.size;
            int nameLength = phraseName.length();
            mChars.add(phraseName);
            p = null;
            if (subPhrase.length() == 0) {
                p = new Phrase(mChars, nameStartInArray, nameLength, icons);
            } else {
                int startOfSubPhrase = phraseName.indexOf(subPhrase);
                // A sub-phrase not found in the name is dropped, even though the name's chars were
                // already appended above.
                if (startOfSubPhrase == -1) {
                    Log.e(true, TAG,
                            "Start index of subphrase < -1: name: "
                                    + phraseName + " . ptr: " + subPhrase);
                    continue;
                }
                int lengthOfSubphrase = subPhrase.length();
                if (startOfSubPhrase == 0 && lengthOfSubphrase == nameLength) {
                    Log.w(true, TAG,
                            "Discovered subphrase equals to phrase. Name: "
                                    + phraseName + " . Sub: " + subPhrase);
                    p = new Phrase(mChars, nameStartInArray, nameLength, icons);
                } else {
                    p = new PhraseWithPartToReplace(mChars, nameStartInArray,
                            nameLength, startOfSubPhrase, lengthOfSubphrase,
                            icons);

                }
            }

            mPhrases.put(p);
        }
    }

    /**
     * Inclusive range check; with the manual-parse defaults 1000 and 2999, id 2999 is an emoji and
     * id 3000 is not.
     */
    private boolean isEmoji(KeywordsFile keywordsFile, int id) {
        return id >= keywordsFile.emojiMinIndex && id <= keywordsFile.emojiMaxIndex;
    }

    /**
     * Creates one IconData for each id in each family, tagged with the family name, and rebuilds
     * mIcons, mEmoji and an empty variant-selector set. The emoji bounds and counts must already
     * be set, so in parseStream numberOfEmojis, emojiMinIndex and emojiMaxIndex must come before
     * iconFamilies.
     */
    private void parseIconFamilies(KeywordsFile keywordsFile) {
        // Checked here because parseStream calls this without the derivation that
        // extractInfoFromKeywordsFile performs.
        if (keywordsFile.iconsCount < 0) {
            throw new IllegalArgumentException("icons count < 0");
        }
        mIcons = new IconsHashSet(keywordsFile.iconsCount);

        mEmoji = new EmojiHashSet(keywordsFile.numberOfEmojis);
        mEmojiWithVarientSelector = new EmojiHashSet(keywordsFile.numberOfEmojis);

        for (Map.Entry<String, ArrayList<Long>> entry : keywordsFile.iconFamilies
                .entrySet()) {
            String familyName = entry.getKey();

            for (Long icon : entry.getValue()) {
                int id = icon.intValue();
                boolean isEmoji = isEmoji(keywordsFile, id);
                IconData newIcon = IconDataFactory.iconData(icon, familyName, keywordsFile, isEmoji);
                mIcons.put(newIcon);

                if (isEmoji) {
                    mEmoji.put(newIcon);
                }

            }
        }
        // Released once the icons exist; later steps look icons up in mIcons instead.
        keywordsFile.iconFamilies = null;
    }

    /**
     * Reads only the first member of the top-level object, returning its string when that member
     * is "version" and null otherwise, so the key must come first. Any read error is logged and
     * also gives null.
     */
    static String getVersionFromStream(InputStream stream) {
        JsonReader jsonReader;
        String result = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
            jsonReader.beginObject();
            String name;
            if (jsonReader.hasNext()) {
                name = jsonReader.nextName();
                if (name.equals("version")) {
                    result = jsonReader.nextString();
                    Log.d(TAG, "Discovered version: " + result);
                }
            }
            // Closing the reader also closes the stream it wraps.
            jsonReader.close();
        } catch (Throwable e) {
            Log.e(true, TAG,
                    "Caught exception while trying to get version from stream",
                    e);
        }

        return result;
    }

    /**
     * A low-memory parse that walks the top-level object once and applies each section as soon as
     * it is decoded, so only one section is held at a time. Because sections are applied in file
     * order, counts and emoji bounds must precede iconFamilies, iconFamilies must precede every
     * section that looks icons up, and phrasesToIcons must precede phraseToAssetIds. None of
     * extractInfoFromKeywordsFile's defaulting or count derivation runs here.
     */
    private void parseStream(InputStream stream) throws IOException {
        Gson gson = new Gson();
        JsonReader jsonReader;
        KeywordsFile keywordsFile = new KeywordsFile();
        String name;
        boolean encounteredPhraseToAnimatedGifs = false;

        jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            name = jsonReader.nextName();
            if (name.equals("version")) {
                keywordsFile.version = jsonReader.nextString();
            } else if (name.equals("iconsCount")) {
                keywordsFile.iconsCount = jsonReader.nextInt();
            } else if (name.equals("numberOfEmojis")) {
                keywordsFile.numberOfEmojis = jsonReader.nextInt();
            } else if (name.equals("emojiMinIndex")) {
                keywordsFile.emojiMinIndex = jsonReader.nextLong();
            } else if (name.equals("emojiMaxIndex")) {
                keywordsFile.emojiMaxIndex = jsonReader.nextLong();
            } else if (name.equals("iconsToExternalApps")) {
                keywordsFile.iconsToExternalApps = gson.fromJson(jsonReader,
                        new TypeToken<HashMap<Long, String>>() {
                        }.getType());
            } else if (name.equals("iconsToExternalWebsite")) {
                keywordsFile.iconsToExternalWebsite = gson.fromJson(jsonReader,
                        new TypeToken<HashMap<Long, String>>() {
                        }.getType());
            } else if (name.equals("iconIdsToEmojiUnicodes")) {
                keywordsFile.iconIdsToEmojiUnicodes = gson.fromJson(jsonReader,
                        new TypeToken<HashMap<Long, String>>() {
                        }.getType());
            } else if (name.equals("animatedGifs")) {
                ArrayList<Long> temp = gson.fromJson(jsonReader, new TypeToken<ArrayList<Long>>() {}.getType());
                keywordsFile.animatedGifs.addAll(temp);
            } else if (name.equals("iconFamilies")) {
                keywordsFile.iconFamilies = gson.fromJson(jsonReader,
                        new TypeToken<HashMap<String, ArrayList<Long>>>() {
                        }.getType());
                parseIconFamilies(keywordsFile);
            } else if (name.equals("numPhrases")) {
                keywordsFile.numPhrases = jsonReader.nextInt();
            } else if (name.equals("numPhraseChars")) {
                keywordsFile.numPhraseChars = jsonReader.nextInt();
            } else if (name.equals("commercialIconsCount")) {
                keywordsFile.commercialIconsCount = jsonReader.nextInt();
            } else if (name.equals("numOfCommercialPhrases")) {
                keywordsFile.numOfCommercialPhrases = jsonReader.nextInt();
            } else if (name.equals("phrasesToIcons")) {
                parsePhrases(keywordsFile, jsonReader, gson);
            } else if (name.equals("primaryPhrases")) {
                keywordsFile.primaryPhrases = gson.fromJson(jsonReader,
                        new TypeToken<HashMap<Long, String>>() {
                        }.getType());
                parsePrimaryPhrases(keywordsFile);
            } else if (name.equals("lockedIcons")) {
                keywordsFile.lockedIcons = gson.fromJson(jsonReader,
                        new TypeToken<long[]>() {
                        }.getType());
                parseLockedIcons(keywordsFile);
            } else if (name.equals("superCategoriesToIconFamilies")) {
                // The LinkedHashMap type keeps the file's category and family order, which becomes
                // the order the category and family getters return.
                keywordsFile.superCategoriesToIconFamilies = gson
                        .fromJson(
                                jsonReader,
                                new TypeToken<LinkedHashMap<String, LinkedHashMap<String, Long[]>>>() {
                                }.getType());
                parseSuperCategoriesToIconFamilies(keywordsFile);
            } else if (name.equals("superCategoriesToIcons")) {
                keywordsFile.superCategoriesToIcons = gson.fromJson(jsonReader,
                        new TypeToken<LinkedHashMap<String, String>>() {
                        }.getType());
            } else if (name.equals("phrasesToCommercialIcons")) {
                keywordsFile.phrasesToCommercialIcons = gson.fromJson(jsonReader,
                        new TypeToken<HashMap<String, Long>>() {
                        }.getType());
                parseCommercialPhrases(keywordsFile);
            } else if (name.equals("phraseToAssetIds")) {
                // The file key is phraseToAssetIds, but the data is stored in
                // phraseToAnimatedGifs; the flag stops the section being applied a second time
                // after the loop.
                keywordsFile.phraseToAnimatedGifs = gson.fromJson(jsonReader,
                        new TypeToken<HashMap<String, HashMap<String, String[]>>>() {}.getType());
                encounteredPhraseToAnimatedGifs = true;
                parsePhraseToAnimatedGifs(keywordsFile);
            } else {
                // Keys this parser does not know are skipped whole, nested values included.
                jsonReader.skipValue();
            }
        }

        // When the section is absent this still runs, so that the default gif builder can be
        // attached.
        if (!encounteredPhraseToAnimatedGifs) {
            parsePhraseToAnimatedGifs(keywordsFile);
        }

        jsonReader.endObject();
        jsonReader.close();
        stream.close();
        // Releases the same raw sections as the other routes; the stored file keeps version and
        // superCategoriesToIcons.
        nullLeftovers(keywordsFile);
        mKeywordsFile = keywordsFile;
    }

    /**
     * Nulls raw sections that have already been turned into tables, so they can be garbage
     * collected while the parser stays alive.
     */
    private void nullLeftovers(KeywordsFile keywordsFile) {
        keywordsFile.primaryPhrases = null;
        keywordsFile.iconIdsToEmojiUnicodes = null;
        keywordsFile.animatedGifs = null;
        keywordsFile.iconsToExternalApps = null;
        keywordsFile.iconsToExternalWebsite = null;
        keywordsFile.phrasesToCommercialIcons = null;
    }

    /**
     * A fallback decoder using org.json that fills a KeywordsFile. Keys read with the get methods
     * are required and throw JSONException when absent. Optional counts get defaults, and -1 marks
     * the counts that extractInfoFromKeywordsFile derives later.
     */
    private KeywordsFile parseManually(String jsontext) throws JSONException {
        Gson gson = new Gson();
        KeywordsFile file = null;
        Log.d(TAG, "Start manual parse");

        JSONObject obj = new JSONObject(jsontext);

        file = new KeywordsFile();

        file.version = obj.getString("version");
        file.numberOfEmojis = obj.optInt("numberOfEmojis", 845);
        file.numPhraseChars = obj.optInt("numPhraseChars", -1);
        file.numPhrases = obj.optInt("numPhrases", -1);
        file.iconsCount = obj.optInt("iconsCount", -1);
        file.emojiMinIndex = obj.optLong("emojiMinIndex", 1000);
        file.emojiMaxIndex = obj.optLong("emojiMaxIndex", 2999);
        file.commercialIconsCount = obj.optInt("commercialIconsCount", -1);
        file.numOfCommercialPhrases = obj.optInt("numOfCommercialPhrases", -1);

        JSONObject families = obj.getJSONObject("iconFamilies");
        Iterator<String> keys = families.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray icons = families.getJSONArray(key);
            ArrayList<Long> ids = new ArrayList<Long>(icons.length());
            for (int i = 0; i < icons.length(); i++) {
                ids.add(icons.getLong(i));
            }
            ids.trimToSize();
            file.iconFamilies.put(key, ids);
        }

        JSONObject iconIdsToEmojiUnicodes = obj
                .getJSONObject("iconIdsToEmojiUnicodes");
        keys = iconIdsToEmojiUnicodes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = iconIdsToEmojiUnicodes.getString(key);
            // JSON object keys are strings, so ids are turned back into Long with Long.decode.
            file.iconIdsToEmojiUnicodes.put(Long.decode(key), value);
        }

        JSONArray lockedIcons = obj.getJSONArray("lockedIcons");
        int numLockedIcons = lockedIcons.length();
        file.lockedIcons = new long[numLockedIcons];
        for (int i = 0; i < numLockedIcons; i++) {
            file.lockedIcons[i] = lockedIcons.getLong(i);
        }
        
        JSONArray animatedGifs = obj.getJSONArray("animatedGifs");
        int numAnimatedGifs = animatedGifs.length();
        for (int i = 0; i < numAnimatedGifs; i++) {
            file.animatedGifs.add(animatedGifs.getLong(i));
        }

        JSONObject phrasesToIcons = obj.getJSONObject("phrasesToIcons");
        keys = phrasesToIcons.keys();
        while (keys.hasNext()) {
            String phraseName = keys.next();
            JSONObject subphrasesToIcons = phrasesToIcons
                    .optJSONObject(phraseName);
            // A phrase whose value is not an object is logged and left out.
            if (subphrasesToIcons == null) {
                Log.e(true, TAG,
                        "Found a phrase with no definition: " + phraseName);
                continue;
            }
            HashMap<String, Long[]> map = new HashMap<String, Long[]>();
            Iterator<String> keys2 = subphrasesToIcons.keys();
            while (keys2.hasNext()) {
                String subphraseName = keys2.next();
                JSONArray icons = subphrasesToIcons.getJSONArray(subphraseName);
                Long[] ids = new Long[icons.length()];
                for (int i = 0; i < icons.length(); i++) {
                    ids[i] = icons.getLong(i);
                }
                map.put(subphraseName, ids);
            }
            file.phrasesToIcons.put(phraseName, map);
        }

        JSONObject primaryPhrases = obj.getJSONObject("primaryPhrases");
        keys = primaryPhrases.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = primaryPhrases.optString(key);
            file.primaryPhrases.put(Long.decode(key), value);
        }

        JSONObject externalApps = obj.getJSONObject("iconsToExternalApps");
        keys = externalApps.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = externalApps.optString(key);
            file.iconsToExternalApps.put(Long.decode(key), value);
        }

        JSONObject externalWebsites = obj
                .getJSONObject("iconsToExternalWebsite");
        keys = externalWebsites.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = externalWebsites.optString(key);
            file.iconsToExternalWebsite.put(Long.decode(key), value);
        }

        JSONObject superCategoriesToIcons = obj
                .getJSONObject("superCategoriesToIcons");
        // Category order comes from the superCategoriesOrder array. Categories not listed there
        // are not copied, and a listed category missing from superCategoriesToIcons throws.
        JSONArray superCategoriesOrdered = obj
                .getJSONArray("superCategoriesOrder");
        for (int i = 0; i < superCategoriesOrdered.length(); i++) {
            String key = superCategoriesOrdered.getString(i);
            String value = superCategoriesToIcons.getString(key);
            file.superCategoriesToIcons.put(key, value);
        }

        JSONObject superCategoriesToIconFamilies = obj
                .getJSONObject("superCategoriesToIconFamilies");
        // The same order array drives the family table, and each category's families follow
        // superCategoriesToFamiliesOrder, so every listed category and family must be present in
        // all of these objects.
        for (int i = 0; i < superCategoriesOrdered.length(); i++) {
            String catName = superCategoriesOrdered.getString(i);
            JSONObject familiesToIcons = superCategoriesToIconFamilies
                    .getJSONObject(catName);
            LinkedHashMap<String, Long[]> familyToIcons = new LinkedHashMap<String, Long[]>();

            JSONObject superCategoriesToFamiliesOrder = obj
                    .getJSONObject("superCategoriesToFamiliesOrder");
            JSONArray familiesOrder = superCategoriesToFamiliesOrder
                    .getJSONArray(catName);
            for (int k = 0; k < familiesOrder.length(); k++) {
                String familyName = familiesOrder.getString(k);
                JSONArray icons = familiesToIcons.getJSONArray(familyName);
                Long[] ids = new Long[icons.length()];
                for (int j = 0; j < icons.length(); j++) {
                    ids[j] = icons.getLong(j);
                }
                familyToIcons.put(familyName, ids);
            }

            file.superCategoriesToIconFamilies.put(catName, familyToIcons);
        }

        // The commercial and gif sections are optional here and are skipped when absent.
        JSONObject phrasesToCommercialIcons = obj.optJSONObject("phrasesToCommercialIcons");
        if (phrasesToCommercialIcons != null) {
            keys = phrasesToCommercialIcons.keys();
            while (keys.hasNext()) {
                String phraseName = keys.next();
                Long iconId = phrasesToCommercialIcons.optLong(phraseName);
                file.phrasesToCommercialIcons.put(phraseName, iconId);
            }
        }

        JSONObject phrasesToAnimatedGifs = obj.optJSONObject("phraseToAssetIds");
        if (phrasesToAnimatedGifs != null) {
            keys = phrasesToAnimatedGifs.keys();
            while (keys.hasNext()) {
                String phraseName = keys.next();
                JSONObject provider = phrasesToAnimatedGifs.getJSONObject(phraseName);
                Iterator<String> innerKeys = provider.keys();
                HashMap<String, String[]> providerToAssetsIds = new HashMap<String, String[]>();
                while (innerKeys.hasNext()) {
                    String providerName = innerKeys.next();
                    // Each provider's array is serialized back to text and handed to Gson to
                    // produce a String[].
                    String[] ids = gson.fromJson(provider.getJSONArray(providerName).toString(), String[].class);
                    providerToAssetsIds.put(providerName, ids);
                }
                file.phraseToAnimatedGifs.put(phraseName, providerToAssetsIds);
            }
        }

        Log.d(TAG, "End manual parse");
        return file;
    }

    /**
     * Looks the name up in mPhrases only; commercial phrases are not searched.
     */
    public Phrase getPhraseByName(String name) {
        return mPhrases.get(name);
    }

    /**
     * Null until parseCommercialPhrases has built the commercial set.
     */
    public PhrasesHashSet getCommercialPhrases() {
        return mCommercialPhrases;
    }

    /**
     * Version of the file object most recently set by a parse or by init().
     */
    public String getKeywordsVersion() {
        return mKeywordsFile.version;
    }

    /**
     * Asset types in the order their first icon was met while the category tree was built.
     */
    public AssetType[] getAssetTypesInOrder() {
        Set<AssetType> assetTypes = mAssetsCategoriesFamiliesIcons.keySet();
        AssetType[] retAssetTypes = new AssetType[assetTypes.size()];
        assetTypes.toArray(retAssetTypes);
        return retAssetTypes;
    }

    /**
     * Categories of one asset type, starting with "Recent" and then in the order they were first
     * filled; an unknown asset type gives an empty array.
     */
    public String[] getIconCategoriesInOrderByAssetType(AssetType assetType) {
        LinkedHashMap<String, LinkedHashMap<String, List<IconData>>> categoriesToIcons = mAssetsCategoriesFamiliesIcons.get(assetType);
        if (categoriesToIcons == null) {
            return new String[0];
        }
        Set<String> categories = categoriesToIcons.keySet();
        String[] result = new String[categories.size()];
        return categories.toArray(result);
    }

    /**
     * Tab icon name for a category, read from the section that nullLeftovers keeps; null when the
     * category is not listed.
     */
    public String getSuperCategoryTabIconName(String category) {
        return mKeywordsFile.superCategoriesToIcons.get(category);
    }

    /**
     * An unknown asset type gives an empty map, but an unknown category under a known asset type
     * gives null.
     */
    public HashMap<String, List<IconData>> getFamiliesToIconsByAssetTypeAndCategory(AssetType assetType, String category) {
        LinkedHashMap<String, LinkedHashMap<String, List<IconData>>> categoriesToFamiliesAndIcons = mAssetsCategoriesFamiliesIcons.get(assetType);
        if (categoriesToFamiliesAndIcons == null) {
            return new HashMap<String, List<IconData>>();
        }
        return categoriesToFamiliesAndIcons.get(category);
    }

    /**
     * Family names of one category in insertion order; an empty list when the asset type or the
     * category is unknown.
     */
    public ArrayList<String> getFamiliesInOrderForSuperCategory(AssetType assetType, String superCategory) {
        ArrayList<String> result = new ArrayList<String>();
        LinkedHashMap<String, LinkedHashMap<String, List<IconData>>> categoriesToFamiliesAndIcons = mAssetsCategoriesFamiliesIcons.get(assetType);
        if (categoriesToFamiliesAndIcons == null) {
            return result;
        }
        LinkedHashMap<String, List<IconData>> familiesToIcons = categoriesToFamiliesAndIcons.get(superCategory);
        if (familiesToIcons == null) {
            return result;
        }
        result.addAll(familiesToIcons.keySet());
        return result;
    }

    public IconData getIconById(int id) {
        return mIcons.get(id);
    }

    /**
     * Searches mEmoji, which holds the icons in the emoji id range plus any that
     * parsePrimaryPhrases created in that range.
     */
    public IconData getEmoji(int unicode) {
        return mEmoji.get(unicode);
    }

    public IconData getEmoji(int[] unicodes) {
        return mEmoji.get(unicodes);
    }

    /**
     * Searches only the variant-selector set, which holds just what addEmojiWithVarientSelector
     * has added since the last parse.
     */
    public IconData getEmojiWithVarientSelector(int unicode) {
        return mEmojiWithVarientSelector.get(unicode);
    }

    public IconData getEmojiWithVarientSelector(int[] unicodes) {
        return mEmojiWithVarientSelector.get(unicodes);
    }

    /**
     * Entries added here are dropped by the next parseIconFamilies or init(), since both replace
     * the set.
     */
    public void addEmojiWithVarientSelector(IconData icon) {
        mEmojiWithVarientSelector.put(icon);
    }

    /**
     * Reads the stream to the end in 4 KB chunks, closes it, and decodes the bytes as UTF-8; the
     * whole file is held in memory first as bytes and then as a String.
     */
    private String loadTextFile(InputStream inputStream) throws IOException {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];

        int len = 0;

        // read returns -1 at the end of the stream and never 0 for a non-empty buffer, so the loop
        // ends only at the end of the data.
        while ((len = inputStream.read(bytes)) > 0) {
            byteStream.write(bytes, 0, len);
        }

        inputStream.close();

        return new String(byteStream.toByteArray(), "UTF-8");
    }

    /**
     * Resets the regular tables, the category tree and the file object to empty; it runs in the
     * constructor and before every retry. The commercial fields are not touched.
     */
    private void init() {
        mPhrases = new PhrasesHashSet(0);
        mIcons = new IconsHashSet(0);
        mEmoji = new EmojiHashSet(0);
        mEmojiWithVarientSelector = new EmojiHashSet(0);
        mChars = new Chars();
        mAssetsCategoriesFamiliesIcons = new LinkedHashMap<AssetType, LinkedHashMap<String, LinkedHashMap<String, List<IconData>>>>();
        mKeywordsFile = new KeywordsFile();
    }

    /**
     * True for version "0.0", the only version whose empty sections extractInfoFromKeywordsFile
     * accepts without logging errors.
     */
    public boolean isEmpty() {
        boolean result = "0.0".equals(getKeywordsVersion());
        return result;
    }

    /**
     * Changes the version on the current file object only; the tables are left as they are.
     */
    void setKeywordsVersion(String newVersion) {
        mKeywordsFile.version = newVersion;
    }

}
