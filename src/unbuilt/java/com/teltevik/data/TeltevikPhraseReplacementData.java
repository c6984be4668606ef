package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parsed data which determines which words should be replaced
 * by Teltevik icons, and notifies listeners once a non empty parser is set.
 */
public class TeltevikPhraseReplacementData {
    /**
     * Used to prevent use of this class's resources before init was called.
     */
    private static boolean sInitCalled = false;

    private static final String TAG = "TeltevikPhraseReplacementData";

    private static Context sContext;

    private static JsonParser sParser;

    public static final String EMPTY_PARSER_VERSION = "0.0";

    private static List<IOnNonEmptyParserSetListener> sOnNonEmptyParserSetListeners;


    /*
     * Call this method before using this class for the first time.
     * Called by TeltevikStatics.
     */
    static void forceInit(Context context){
        // A second call only logs a warning. It still resets the parser and drops any listeners
        // registered so far.
        if (sParser != null){
            Log.w(true, TAG, "Calling init of TeltevikWordReplacementData more than once");
        }

        sInitCalled = true;
        // Kept for the shared preferences reads and writes of the parsed keywords version.
        sContext = context;
        sOnNonEmptyParserSetListeners = new ArrayList<IOnNonEmptyParserSetListener>();

        /*
         * When this class is created, we always set an empty parser,
         * in case we try to get data before a real parser was created.
         */
        sParser = new JsonParser();

    }


    /**
     * Never throws. On any failure it logs and returns the shared JsonParser.emptyInstance, which
     * setNewParser treats as empty and does not install.
     */
    static JsonParser parseData(JsonParser.InputStreamProvider provider){
        if (!sInitCalled){
            Log.e(true, TAG, "ParseData called b4 init");
        }

        Log.i(TAG, "Parsing Keywords Json");
        JsonParser parser;
        try {
            parser = new JsonParser();
            parser.parseDataFile(provider);
            return parser;
        } catch (Throwable t){
            Log.e(true, TAG, "Error parsing json", t);
            return JsonParser.emptyInstance;
        }
    }


    /**
     * Also holds the class lock used by addOnNonEmptyParserSetListener and the version accessors,
     * so listener registration cannot interleave with notifying.
     */
    static synchronized void setNewParser(JsonParser newParser, String expectedVersion){
        if (!sInitCalled){
            Log.e(true, TAG, "setNewParser called b4 init");
        }

        Log.i(TAG,"Setting new parser");
		if (newParser.isEmpty()){
			// With an illegal expected version, the current parser stays as it is and nothing is
			// persisted or reported.
			if (!Utils.isVersionLegal(expectedVersion)){
				Log.e(true, TAG, "Received illegel expected version, so not setting new parser: " + expectedVersion);
				if (sParser.isEmpty()){
					// An empty current parser gets "0.1", so it no longer carries
					// EMPTY_PARSER_VERSION.
					sParser.setKeywordsVersion("0.1");
				}
				return;
			}

			/*
			 * If in initializing a parser from a json file, we got an empty
			 * parser, we don't want all the future calls of initJsonParser to parse over and over
			 * again, since if the json file had a problem in the json,
			 * this parse will fail too!
			 * So just change its version to the expected version.
			 * This processes is correct for the already loaded keywords
			 * since in any case we want a keywords file with version > than the one we have
			 */
			Log.w(true, TAG,"Got an empty new parser, so sticking with the old one, with version: " + sParser.getKeywordsVersion()
					+". Setting its version to the expected version of the new one in order not to try and parse over and over again: " + expectedVersion);
			// The old parser is kept but takes the new version. A later parse is then not
			// attempted for the same version.
			newParser = sParser;
			newParser.setKeywordsVersion(expectedVersion);
		}
        
		sParser = newParser;

		// Read the persisted version before overwriting it, so the comparison below is against the
		// previously parsed version, not the new one.
		String currentKeywordsVersion = getParsedKeywordsVersion();
		setParsedKeywordsVersion(newParser.getKeywordsVersion());

        VersionComparisonResult comparisonResult = null;
        try {
            // If this throws, comparisonResult stays null. Then no version event is logged, but
            // the custom dimension below is still reported.
            comparisonResult = Utils.compareVersionStrings(newParser.getKeywordsVersion(), currentKeywordsVersion);
        }catch (IllegalArgumentException e){
            Log.e(true, TAG, "Error parsing keywords version: " + currentKeywordsVersion, e);
        }
        
        if (comparisonResult != null){
        	// 1 means the new version is higher, 0 means equal, and anything else is treated as
        	// lower.
        	if (comparisonResult.result == 1){
				if (AnalyticsReporter.isInitialized()){
					GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,"Statistics", "Updated Keywords Version",
	        			"from: " + currentKeywordsVersion +  ", to: " + newParser.getKeywordsVersion(), 0L);
					AnalyticsReporter.reportUpdatedKeywordsVersion(currentKeywordsVersion, newParser.getKeywordsVersion());
				}
        		
		        
        	} else if (comparisonResult.result == 0){
				Log.i(TAG,"Setting new keywords parser to version which has already been parsed when the app was running at a previous time: "
						+ newParser.getKeywordsVersion());
        	} else {
        		Log.e(true, TAG, "Setting parser for lower version than was parsed before. Old version: " + currentKeywordsVersion +
        				" . New version:" + newParser.getKeywordsVersion());
        	}
        }

		
		if (AnalyticsReporter.isInitialized()){
			GoogleAnalyticsReporter.reportCustomDimention(4, newParser.getKeywordsVersion());
		}

        
		// This checks sParser, which after the swap above is newParser or the kept old parser.
		if (!sParser.isEmpty()){
			Log.d(TAG,"Setting non empty parser and calling all the listeners on the UI thread: " + sOnNonEmptyParserSetListeners.size());
			Handler handler = new Handler(Looper.getMainLooper());
			int listenerCounter = 0;
            // Each listener is posted separately to the main looper, so listeners never run on the
            // calling thread.
            for (final IOnNonEmptyParserSetListener listener : sOnNonEmptyParserSetListeners){
            	listenerCounter++;
            	final int counter = listenerCounter;
            	handler.post(new NonThrowingRunnable(TAG, "Calling on set non empty parser listener", "") {
					@Override
					public void innerRun() {
		            	Log.d(TAG,"Start onNonEmptyParserSet listener number: " + counter);
		                // Reads sParser when the listener runs, not when it is posted. A parser
		                // set in between is the one delivered.
		                listener.onNonEmptyParserSet(sParser);
		            	Log.d(TAG,"End onNonEmptyParserSet listener number: " + counter);
					}
				});

            }
            // Listeners are one-shot. Each fires for the first non-empty parser set after it was
            // added.
            sOnNonEmptyParserSetListeners.clear();
		} else{
			Log.w(false, TAG, "Setting an empty parser");
		}
    }

    /**
     * The listeners actions will be run on the UI thread
     */
    public static synchronized void addOnNonEmptyParserSetListener(IOnNonEmptyParserSetListener listener){
        // Throws NullPointerException before forceInit, since the list is created there. A
        // listener added after a non-empty parser is already set waits for the next non-empty one.
        sOnNonEmptyParserSetListeners.add(listener);
    }


    /**
     * Null until forceInit has run.
     */
    public static JsonParser getDataParser(){
        return sParser;
    }

    private synchronized static String getParsedKeywordsVersion(){
        return getParsedKeywordsVersion(sContext);
    }

    public synchronized static String getParsedKeywordsVersion(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
        // Returns EMPTY_PARSER_VERSION, "0.0", when nothing has been stored yet.
        return sharedPref.getString("com.teltevik.PARSED_KEYWORDS_VERSION", EMPTY_PARSER_VERSION);
    }

    public synchronized static void setParsedKeywordsVersion(String newVersion){
        SharedPreferences sharedPref = sContext.getSharedPreferences(
                "com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putString("com.teltevik.PARSED_KEYWORDS_VERSION", newVersion);
        // commit writes synchronously, so the next read sees the new version.
        prefsEditor.commit();
    }

    /**
     * @return true if init was already called in this process, false otherwise.
     */
    public static boolean isInit(){
        // Checks sParser instead of sInitCalled. Both are set together in forceInit, so the result
        // is the same.
        return sParser != null;
    }

    public static interface IOnNonEmptyParserSetListener{
		void onNonEmptyParserSet(JsonParser parser);
	}
}
