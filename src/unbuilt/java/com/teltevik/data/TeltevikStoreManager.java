/*
 * Runs a credits store for icons. The credit balance and the unlocked icon ids are kept in the
 * shared preferences file, and the ids are also held in memory in sUnlockedIds. forceInit must run
 * before any other method, because it sets sContext and loads sUnlockedIds, which the other
 * methods use. Loading maps file names stored in an older format to numeric ids. Saving writes
 * either a string set or a divider-joined string, depending on the Android version.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TeltevikStoreManager {
	private static final String TAG = "TeltevikStoreManager";
	
	private static Context sContext = null;
	private static final String KEY_STORE_CREDITS = "com.teltevik.KEY_STORE_CREDITS";
	private static final String KEY_UNLOCKED_ICONS = "com.teltevik.UNLOCKED_ICONS";
	/**
	 * Default given to getStringSet when the key is absent; it is only read while its ids are
	 * copied into sUnlockedIds.
	 */
	private static final HashSet<String> EMPTY_UNLOCKED_ICONS = new HashSet<String>();
	
	
	/**
	 * Separator for the format used before API level 11, where ids are stored as id;;id;; with a
	 * trailing divider.
	 */
	private static final String IDS_DIVIDER = ";;";
	
	/**
	 * Filled by forceInit before populateUnlockedIds runs; any stored entry found here as a key is
	 * replaced by its mapped id.
	 */
	private static HashMap<String, String> sOldPathsToIds = null;
	
	private static HashSet<String> sUnlockedIds;
	
	static void forceInit(Context context){
		if (sContext != null){
			Log.e(true, TAG, "Calling init of TeltevikStoreManager more than once");
		}
		
		sContext = context;

		sOldPathsToIds = new HashMap<String, String>();
		sOldPathsToIds.put("usa_eagle.png", "494");
		sOldPathsToIds.put("bye_flag.png", "145");
		sOldPathsToIds.put("time_pocketwatch.png", "612");
		sOldPathsToIds.put("shy_rambo_turtle.png", "391");
		sOldPathsToIds.put("sad_rambo_turtle.png", "365");
		sOldPathsToIds.put("in_love_rambo_turtle.png", "183");
		sOldPathsToIds.put("burned_peacok.png", "74");
		sOldPathsToIds.put("cool_peacok.png", "164");
		sOldPathsToIds.put("depressed_peacok.png", "148");
		sOldPathsToIds.put("in_love_peacok.png", "357");
		sOldPathsToIds.put("socks_chirstmas.png", "622");
		sOldPathsToIds.put("bells.png", "33");
		sOldPathsToIds.put("lollipop_chirstmas.png", "300");
		sOldPathsToIds.put("rose.png", "563");
		sOldPathsToIds.put("penguin.png", "377");
		sOldPathsToIds.put("panda.png", "328");
		sOldPathsToIds.put("beer_bottle.png", "184");
		sOldPathsToIds.put("guitar_electric.png", "204");
		sOldPathsToIds.put("guitar_classic.png", "180");
		// Must come after the map is filled, because populateUnlockedIds looks up each stored
		// entry in sOldPathsToIds.
		populateUnlockedIds();
	}
	
	public static boolean isStoreEnabled(){
		return TeltevikPrivateConfig.getInstance().creditsStoreEnabled;
	}
	
	public static boolean isIconLocked(IconData info){
		if (info == null){
			return false;
		}
		
		// An icon is locked only when the store is on, the icon is flagged locked and its id is
		// not in sUnlockedIds; a null icon counts as unlocked.
		return isStoreEnabled() && (info.isLocked && !isIconUnlocked(info));
	}
	
	
	public static void addUserCreditsAvailable(int amount){
		// Reading the balance first also stores the initial credits if none are stored yet, so for
		// example an initial 100 plus 20 gives 120.
		int currentAmount = getUserCreditsLeft();
		int newAmount = currentAmount + amount;
		Log.i(TAG, "Adding more credits. Current amount: " + currentAmount + ". Addition: " + amount + ". New total: " + newAmount);
		writeNewValueToUserCredits(newAmount);
	}
	
	private static void writeNewValueToUserCredits(int newAmount) {
		SharedPreferences sharedPref = sContext.getSharedPreferences(
				"com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor prefsEditor = sharedPref.edit();
		
		prefsEditor.putInt(KEY_STORE_CREDITS, newAmount);
		prefsEditor.commit();
	}

	public static boolean canUserBuyIcon(IconData icon) {
		// A balance exactly equal to the icon's configured price is enough to buy it.
		if (getUserCreditsLeft() >= TeltevikPrivateConfig.getInstance().getIconPriceInCredits(icon)){
			return true;
		}
		
		return false;
	}

	@SuppressLint("NewApi")
	public static void unlockIconAndDecreaseCredits(String sourceScreen, IconData icon){
		String id = Integer.toString(icon.id);  
		// add returns false when the id is already present, which selects the error log branch
		// below.
		boolean isAdded = sUnlockedIds.add(id);
		int iconPrice = TeltevikPrivateConfig.getInstance().getIconPriceInCredits(icon);
		
		if (!isAdded){
			Log.e(true, TAG, "Unlocking icon id which is already unlocked:" + id);
		} else{
			Log.i(TAG, "Unlocked icon id: " + id);
			GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Store", "Unlocked Icon", id, 0L);
			// Both balances are read before decreaseUserCreditsAvailable runs, so they give the
			// balance before and after the purchase, for example 50 and 30 for a price of 20.
			AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.unlockIcon, null,
					getUserCreditsLeft(), getUserCreditsLeft() - iconPrice, iconPrice, false, id, sourceScreen, null, null, null);
		}
		
		SharedPreferences sharedPref = sContext.getSharedPreferences(
				"com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor prefsEditor = sharedPref.edit();
		
		// putStringSet only exists from API level 11, so older devices store the ids as one
		// divider-joined string; a new copy of the set is passed to the editor.
		if (Utils.isAndroidVersionAtLeast(11)){
			prefsEditor.putStringSet(KEY_UNLOCKED_ICONS, new HashSet<String>(sUnlockedIds));
		} else{
			String ids = convertSetToIdsString(sUnlockedIds);
			prefsEditor.putString(KEY_UNLOCKED_ICONS, ids);
		}
		prefsEditor.commit();
		
		
		decreaseUserCreditsAvailable(iconPrice);
	}
	
	private static void decreaseUserCreditsAvailable(int amount){
		int currentAmount = getUserCreditsLeft();
		int newAmount = currentAmount - amount;
		Log.i(TAG, "Decreasing credits. Current amount: " + currentAmount + ". Decrease: " + amount);
		writeNewValueToUserCredits(newAmount);
	}

	public static boolean isIconUnlocked(IconData icon) {
		return sUnlockedIds.contains(Integer.toString(icon.id));
	}
	
	public static int getUserCreditsLeft(){
		SharedPreferences sharedPref = sContext.getSharedPreferences(
				"com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		
		// On first access the configured initial credits are written, so reads and the add and
		// decrease arithmetic start from a stored value.
		if (!sharedPref.contains(KEY_STORE_CREDITS)){
			Log.i(TAG,"Shared perfs do not contain a value for remaining credits, setting it to the configured initial value of: " +
					TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
			
			writeNewValueToUserCredits(TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
		}
		
		int result = sharedPref.getInt(KEY_STORE_CREDITS, TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
		return result;
	}
	
	// Old paths stored by previous versions are mapped to their icon ids
	@SuppressLint("NewApi")
	private static void populateUnlockedIds() {
		Set<String> result;
		SharedPreferences sharedPref = sContext.getSharedPreferences(
				"com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		
		// This only logs; the reads below fall back to their defaults.
		if (!sharedPref.contains(KEY_UNLOCKED_ICONS)){
			Log.i(TAG,"Shared perfs do not contain a value for unlocked icons, so no locked icon will be unlocked");
		}
		
		if (Utils.isAndroidVersionAtLeast(11)){
			try{
				// getStringSet throws ClassCastException when the key holds a plain string, as the
				// branch for versions below 11 writes it.
				result = sharedPref.getStringSet(KEY_UNLOCKED_ICONS, EMPTY_UNLOCKED_ICONS);
			} catch (ClassCastException ex){
				// Can happen if user switched his version of android and now the sharedPref contains an old format of ids set
				Log.i(TAG, "Unlocked icons key doesn't contain a set, so user probably upgraded android version. " +
						"Converting to a set");
				String ids = sharedPref.getString(KEY_UNLOCKED_ICONS, "");
				// The ids are written back as a string set, so the next load takes the normal
				// path.
				result = convertIdsStringToSet(ids);
				
				SharedPreferences.Editor prefsEditor = sharedPref.edit();
				prefsEditor.putStringSet(KEY_UNLOCKED_ICONS, result);
				prefsEditor.commit();
			}
		} else{
			String ids = sharedPref.getString(KEY_UNLOCKED_ICONS, "");
			result = convertIdsStringToSet(ids);
		}
			
		// Rebuilt on each call: an old file name is mapped through sOldPathsToIds and any other
		// entry is kept as it is, so duplicates collapse in the set.
		sUnlockedIds = new HashSet<String>();
		for (String id : result){
			String newId = sOldPathsToIds.get(id);
			if (newId == null){
				sUnlockedIds.add(id);
			} else{
				sUnlockedIds.add(newId);
			}
		}
	}
	
	private static Set<String> convertIdsStringToSet(String idsString){
		// split drops trailing empty strings, so the trailing divider adds nothing: for example,
		// 12;;34;; becomes the ids 12 and 34.
		String[] ids = idsString.split(IDS_DIVIDER);
		HashSet<String> result = new HashSet<String>();

		if (ids != null && ids.length > 0){
			result.addAll(Arrays.asList(ids));
		} else{
			Log.w(false, TAG, "No ids to extract from ids string:" + idsString);
		}

		return result;
	}
	
	private static String convertSetToIdsString(HashSet<String> ids){
		// Each id is followed by the divider, so ids 12 and 34 give 12;;34;; in set iteration
		// order; an empty set only logs a warning.
		StringBuilder stringBuilder = new StringBuilder("");
		if (ids != null && !ids.isEmpty()){
			for (String id : ids){
				stringBuilder.append(id);
				stringBuilder.append(IDS_DIVIDER);
			}
		} else{
			Log.w(false, TAG, "No ids to convert to string:" + ids);
		}
		
		return stringBuilder.toString();
	}
}
