package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;

import java.util.ArrayList;

/**
 * All methods are static and read state set by forceInit. Calling any accessor before forceInit
 * throws, because sApplicationContext is null then.
 */
public class TutorialsData {
	
	
    /**
     * This is the shared preference that is used to keep track of the number of times that the edit text layer was
     * shown to the user.
     */
	private final static String EDIT_TEXT_SHOWED_TIMES_KEY = "edit_text_tutorial_showed_times";
	
    /**
     * This is the shared preference that is used to keep track of the number of times that the TextView tutorial was
     * shown to the user.
     */
	private final static String TEXT_VIEW_SHOWED_TIMES_KEY = "text_view_showed_times";	
	
    /**
     * This key will be used to hold the information about words that we've displayed our tutorial for. If we've
     * displayed a tutorial for a word, we should not display it again.
     */
    public static final String WORDS_THAT_DISPLAYED_TUTORIAL_KEY = "words_that_displayed_tutorial";
	
	/**
	 * All of the shared perferences of the Teltevik app are saved under the same file name.
	 */
	public static String SHARED_PREF_FILE_NAME = null;
	
    private static final String TAG = "Tutorial data";
	private static Context sApplicationContext = null;
	private static int sTimesUserClickedOnSuggestions = 0;
	
	public static void forceInit(Context context){
		if(sApplicationContext != null){
	        Log.w(true, TAG ,"Calling init of TutorialData more than once");
		}
		// The application context is kept rather than the caller's context, so a static field does
		// not hold on to a shorter-lived context.
		sApplicationContext = context.getApplicationContext();
		SHARED_PREF_FILE_NAME = context.getPackageName() + ".teltevik.app_data";
	}
	
	/**
	 * @return Number of times we've showed the user the tutorial that explains the EditText layer 
	 */
	public static int timesShowedEditTextTutorial(){
		return getIntFromSharedPerfs(EDIT_TEXT_SHOWED_TIMES_KEY);
	}
	
	/**
	 * Report that a tutorial explaning about the EditText layer was just shown to the user.
	 * @param numTimesShowedBeforeThisTime Number of times the tutorial was shown before this time
	 */
	public static void reportShowEditTextTutorial(int numTimesShowedBeforeThisTime){
		// The stored value is the argument plus one. Callers pass the current count, for example
		// 2, and 3 is stored.
		setIntInSharedPerfs(EDIT_TEXT_SHOWED_TIMES_KEY, numTimesShowedBeforeThisTime);
	}
	
	/**
	 * @return Number of times we've showed the user the tutorial that explains how to click on TextView 
	 */
	public static int timesShowedTextViewTutorial(){
		return getIntFromSharedPerfs(TEXT_VIEW_SHOWED_TIMES_KEY);
	}
	
	/**
	 * Report that a tutorial explaning about the TextView replace action was just shown to the user.
	 * @param numTimesShowedBeforeThisTime Number of times the tutorial was shown before this time
	 */
	public static void reportShowTextViewTutorial(int numTimesShowedBeforeThisTime){
		setIntInSharedPerfs(TEXT_VIEW_SHOWED_TIMES_KEY, numTimesShowedBeforeThisTime);
	}
	
	/**
	 * Read an int value from the shared preferences.
	 * @param key The key of the value
	 * @return The stored value, or 0 if none is stored
	 */
	private static int getIntFromSharedPerfs(String key){
		// Before init only an error is logged. The next line still dereferences the null context.
		if(SHARED_PREF_FILE_NAME == null){
			Log.e(true, TAG, "using TutorialData b4 init");
		}
		SharedPreferences sharedPref = sApplicationContext.getSharedPreferences(SHARED_PREF_FILE_NAME, Utils.getSharedPreferencesFlags());
		// Missing keys read as 0, so a tutorial that was never shown counts as shown zero times.
		int numTimesShowed = sharedPref.getInt(key, 0);
		return numTimesShowed;
	}
	
	private static void setIntInSharedPerfs(String key, int numTimesShowedBeforeThisTime){
		if(SHARED_PREF_FILE_NAME == null){
			Log.e(true, TAG, "using TutorialData b4 init");
		}
	    SharedPreferences sharedPref = sApplicationContext.getSharedPreferences(SHARED_PREF_FILE_NAME, Utils.getSharedPreferencesFlags());
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt(key, numTimesShowedBeforeThisTime+1);
	    editor.commit();
	}
	
	/**
	 * Get the string list from the shared preferences.
	 * @param key The key to the string list. (list of words, for example)
	 * @return The list. This method will never return null, but rather an empty list!
	 */
	public static ArrayList<String> getStringList(String key) {
		ArrayList<String> wordsThatDisplayedTheTutorial = new ArrayList<String>();
		if(SHARED_PREF_FILE_NAME == null){
			Log.e(true, TAG, "using TutorialData b4 init");
		}
		SharedPreferences sharedPref = sApplicationContext.getSharedPreferences(SHARED_PREF_FILE_NAME, Utils.getSharedPreferencesFlags());
		try{
		    // The default is a serialized empty list, so a missing key deserializes to an empty
		    // list.
		    wordsThatDisplayedTheTutorial = (ArrayList<String>) ObjectSerializer.deserialize(sharedPref.getString(key, 
		    		                                                                              ObjectSerializer.serialize(new ArrayList<String>())));
		}catch(Exception ex){}
		return wordsThatDisplayedTheTutorial;
	}
	
	/**
	 * Save the string list to the shared preferences.
	 * @param key The key to the list to save.
	 * @param wordsThatDisplayedTheTutorial The string list we want to save.
	 */
	public static void setStringList(String key, ArrayList<String> wordsThatDisplayedTheTutorial) {
		if(SHARED_PREF_FILE_NAME == null){
			Log.e(true, TAG, "using TutorialData b4 init");
		}
		SharedPreferences sharedPref = sApplicationContext.getSharedPreferences(SHARED_PREF_FILE_NAME, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor editor = sharedPref.edit();
		try {
		    editor.putString(key, ObjectSerializer.serialize(wordsThatDisplayedTheTutorial));
		}catch(Exception ex){}
		editor.commit();		
	}
	
	public static int getTimesUserClickedOnSuggestions() {
		return sTimesUserClickedOnSuggestions;
	}

	public static void setTimesUserClickedOnSuggestions(
			int sTimesUserClickedOnSuggestions) {
		TutorialsData.sTimesUserClickedOnSuggestions = sTimesUserClickedOnSuggestions;
	}
}
