/*
 * Holds the app-wide keyword parser in static fields and keeps the last parsed keywords version in
 * shared preferences. forceInit must run first to store the context and a default JsonParser.
 * parseData builds a fresh parser from storage without installing it, and setNewParser swaps it
 * in, saves its version, compares that version with the stored one and reports upgrades to
 * analytics. The icon lookups take an explicit parser, map a phrase to its icons with a fallback
 * lookup by name, and can filter the result by family.
 */
package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Static class which governs the Teltevik word replacement of Tags mechanism
 *
 */
public class TeltevikPhraseReplacementData {
    private static final String TAG = "TeltevikPhraseReplacementData";
    
    public static final String EMPTY_PARSER_VERSION = "0.0"; //Default used when no keywords version has been parsed yet
    
    /**
     * Set by forceInit and never cleared; the other methods only log an error when it is still
     * false and then carry on.
     */
    private static boolean sInitCalled = false;
    
    private static ITeltevikDataParser sParser;
    
    /**
     * The preference methods without a context argument dereference this field, so they throw
     * NullPointerException if called before forceInit.
     */
    private static Context sContext;
    
    static void forceInit(Context context) {
        if (sParser != null) {
            Log.w(true, TAG, "Calling init of TeltevikWordReplacementData more than once");
        }
        sInitCalled = true;
        sContext = context;
        // Replaces any earlier parser; a repeated call only logs a warning and still resets to a
        // new, unparsed JsonParser.
        sParser = new JsonParser();
    }
    
    /**
     * Parses the keywords data file and returns the parser
     * @return the parser holding the parsed data
     */
    static ITeltevikDataParser parseData(boolean resultOfUpdate, TeltevikStorageManager storageManager) {
        if (!sInitCalled) {
            Log.e(true, TAG, "ParseData called b4 init");
        }
        
        Log.i(TAG, "Parsing Keywords Json");
        
        // The parser stays local and is not stored; the caller must hand it to setNewParser for it
        // to become current.
        ITeltevikDataParser parser = new JsonParser();
        parser.parseDataFile(resultOfUpdate, storageManager);

        return parser;
    }
    
    static synchronized void setNewParser(ITeltevikDataParser parser) {
        if (!sInitCalled) {
            Log.e(true, TAG, "setNewParser called b4 init");
        }
        
        Log.i(TAG, "Setting new parser");
        sParser = parser;
        
        // The old version must be read before it is overwritten, or the comparison below would
        // always see equal versions. On first run the default "0.0" comes back, so a new version
        // such as "1.2" counts as an upgrade and is reported.
        String oldKeywordsVersion = getParsedKeywordsVersion();
        setParsedKeywordsVersion(parser.getKeywordsVersion());
        
        VersionComparisonResult keywordsResult = null;
        try {
            // If a version string cannot be parsed, keywordsResult stays null and all comparison
            // handling is skipped, but the new version has already been saved above.
            keywordsResult = Utils.compareVersionStrings(parser.getKeywordsVersion(), oldKeywordsVersion);
        } catch (IllegalArgumentException e) {
            Log.e(true, TAG, "Error parsing keywords version: " + oldKeywordsVersion, e);
        }
        if (keywordsResult != null) {
            // From the log messages, 1 means the new version is higher, 0 means equal, and
            // anything else means lower.
            if (keywordsResult.result == 1) {
                if (AnalyticsReporter.isInitialized()){
                    GoogleAnalyticsReporter.reportEvent(
                            TeltevikConfiguration.Verbosity.Info,
                            "Statistics", 
                            "Updated Keywords Version", 
                            "from: " + oldKeywordsVersion + ", to: " + parser.getKeywordsVersion(),
                            0l);
                    AnalyticsReporter.reportUpdatedKeywordsVersion(oldKeywordsVersion, parser.getKeywordsVersion());
                }
            } else if (keywordsResult.result == 0) {
                Log.i(TAG, "Setting new parser to version which has already been parsed when the app was running at a previous time: " + parser.getKeywordsVersion());
            } else {
                Log.e(true, TAG, "Setting parser for lower version than was parsed before. Old version: " + oldKeywordsVersion + " . New version:" + parser.getKeywordsVersion());
            }
        }
        
        // These dimensions are sent whenever analytics is initialized, whatever the comparison
        // result was.
        if (AnalyticsReporter.isInitialized()){
            // Custom dimensions: 4 = keywords version, 5 = assets version
            GoogleAnalyticsReporter.reportCustomDimention(4, parser.getKeywordsVersion());
            GoogleAnalyticsReporter.reportCustomDimention(5, parser.getAssetsVersion());
        }
    }
    
    public static List<IconData> getListOfIconsForPhrase (Phrase phrase, ITeltevikDataParser parser) {
        List<IconData> l = new ArrayList<IconData>();
        // A missing entry and an empty set are handled alike; both trigger the fallback, which
        // looks up the phrase with the longest replacement under the same name.
        HashSet<IconData> icons = parser.getPositivePhrasesForSubstitutionToIcons().get(phrase);
        if (icons == null || icons.isEmpty()) {
            Log.w(false, TAG, "There are no icons for: " + phrase +" so trying to get phrase by name");
            String phraseName = phrase.getName();
            phrase = parser.getPositivePhraseForSubstitutionWithLongestReplacement(phraseName);
            if (phrase != null) {
                icons = parser.getPositivePhrasesForSubstitutionToIcons().get(phrase);
                if (icons != null && !icons.isEmpty()) {
                    l.addAll(icons);
                    return l;
                } else {
                    Log.w(false, TAG, "There are no icons for phrase when trying by name: " + phrase);
                }
            } else {
                Log.w(false, TAG, "There is no phrase with name: " + phraseName);
            }
        } else {
            l.addAll(icons);      
        }
        // Returns an empty list, never null, when neither lookup finds icons.
        return l;
    }
    
    public static List<IconData> getListOfIconsForPhrase (Phrase phrase, String family, ITeltevikDataParser parser) {
        List<IconData> potentialIcons = getListOfIconsForPhrase(phrase, parser);
        // An empty result from the unfiltered lookup is returned as it is, with no family check.
        if (potentialIcons.isEmpty()) {
            return potentialIcons;
        }
        
        List<IconData> result = new ArrayList<IconData>();
        for (IconData icon : potentialIcons) {
            // Filtering keeps the order of the unfiltered list and drops every icon outside the
            // given family.
            if (icon.isInFamily(family, parser)) {
                result.add(icon);
            }
        }
        return result;
    }
    
    public static ITeltevikDataParser getDataParser() {
        return sParser;
    }
    
    private static synchronized String getParsedKeywordsVersion() {
        return getParsedKeywordsVersion(sContext);
    }
    
    public static synchronized String getParsedKeywordsVersion(Context context) {
        // The file name and key match those in setParsedKeywordsVersion; both methods synchronize
        // on the class.
        SharedPreferences prefs = context.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
        String result = prefs.getString("com.teltevik.PARSED_KEYWORDS_VERSION", EMPTY_PARSER_VERSION);
        return result;
    }
    
    public static synchronized void setParsedKeywordsVersion(String version) {
        SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("com.teltevik.PARSED_KEYWORDS_VERSION", version);
        // commit writes synchronously, so the calling thread blocks until the version is stored.
        edit.commit();
    }
    
}
