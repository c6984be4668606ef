package com.teltevik.emoticons.button;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Stack;

/**
 * This class is used to both store and retrieve recently used icons by the user.<br>
 * This class will use stack to keep the icons in order of the LIFO. Ids that were used most recently will be at the top of the stack.<br>
 * <b>Note:</b> All ids implied in the methods of this class, refer to teltevik icon ids used to identify the icons.
 */
public class TeltevikRecentIconsManager {
	
    private static final String TAG = "TeltevikRecentIconsManager";
    private static Stack<String> sRecentIcons;
	private static Context sContext = null;
    
    private static final String KEY_RECENT_ICONS = "com.teltevik.RECENT_ICONS";
    
    private static final String IDS_DIVIDER = ";;"; 
    
    public static void forceInit(Context context){
		if(sContext != null){
	        Log.w(true, TAG ,"Calling init of TeltevikRecentIconsManager more than once");
		}
		sContext = context;
        populateRecentIds();
    }
    
    /**
     * Removing the id first keeps each id at most once and moves a reused id to the top.
     */
    public static void addRecentIcon(String iconId) {
		sRecentIcons.remove(iconId);
		sRecentIcons.push(iconId);
        while (sRecentIcons.size() > TeltevikPrivateConfig.getInstance().maxIconsInRecentsTab) {
			// Index 0 is the bottom of the stack, the least recently used id, so the oldest
			// entries are dropped until the size fits the configured maximum.
			sRecentIcons.remove(0);
		}
		SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
	    SharedPreferences.Editor edit = prefs.edit();
	    LinkedHashSet<String> set = new LinkedHashSet<String>();
	    for (int i = 0; i < sRecentIcons.size(); i++) {
			set.add( sRecentIcons.get(i) );
		}
	    // An empty stack is never written, so a previously saved non-empty list would stay in
	    // storage.
	    if(set.size()>0){
	    	String unlockedIdsString = convertSetToIdsString(set);
		    edit.putString(KEY_RECENT_ICONS, unlockedIdsString);
		    edit.commit();
	    }
	 }
    
    static boolean isEmpty() {
    	return sRecentIcons.isEmpty();
	 }
    
    /**
     * The result is reversed from the stack order, so index 0 is the most recently used id.
     */
    static String[] getRecentIcons() {
    	String[] result = new String[sRecentIcons == null ? 0 : sRecentIcons.size()];
		if (result.length > 0) {
			int lastIndex = result.length - 1;
			for (int i = lastIndex; i > -1; i--) {
				result[lastIndex - i] = sRecentIcons.get(i);
			}
			return result;
		} else {
			return result;
		}
	}

	// ================================== PRIVATE ==================================
	/*
	 * Will extract the recent Ids from the shard perfs and populate the recent ids list
	 */
	private static void populateRecentIds() {
		LinkedHashSet<String> result;
        SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
        if(!prefs.contains(KEY_RECENT_ICONS)){
        	Log.i(TAG, "Shared perfs do not contain a value for recent icons, so this tab will be empty");
        }

        sRecentIcons = new Stack<String>();
        // An empty string means nothing is stored and leaves the stack empty. split would
        // otherwise yield a single empty id.
        String resultString = prefs.getString(KEY_RECENT_ICONS, "");
        if (resultString .length() == 0){
        	return;
        }
	    result = convertIdsStringToSet(resultString);
	    // The stored order is bottom to top, the same order addRecentIcon writes, so the most
	    // recent id ends up on top again.
	    sRecentIcons.addAll(result);
	}

	/*
	 * Get a string saved in shared prefs and convert it to a linked set of ids, that should be in the set
	 */
	private static LinkedHashSet<String> convertIdsStringToSet(String idsString){
		// split takes a regex; ";;" has no special characters in one, so it splits literally. Ids
		// that contain ";;" would not round-trip.
		String[] ids = idsString.split(IDS_DIVIDER);
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		if(ids != null && ids.length > 0){
			result.addAll(Arrays.asList(ids));
		}else{
			Log.w(false, TAG, "No ids to extract from ids string:" + idsString);
		}
		
		return result;
	}
	
	/*
	 * Get a set of ids that needs to be written to the shared preferences later and convert it to a string to be saved
	 */
	private static String convertSetToIdsString(LinkedHashSet<String> ids){
		StringBuilder sb = new StringBuilder("");
		if(ids != null && !ids.isEmpty()){
			for (String id : ids) {
				sb.append(id).append(IDS_DIVIDER);
			}
			// Remove last ids divider
			sb.delete(sb.length()-IDS_DIVIDER.length(), sb.length());
		}else{
			Log.w(false, TAG, "No ids to convert to string:" + ids);
		}
		return sb.toString();
	}

}
