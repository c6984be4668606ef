/*
 * Keeps the in-app credit balance and the set of icons bought with credits, all in static state.
 * forceInit must run first, because every other method reads sContext or sUnlockedIds. The balance
 * is an int in SharedPreferences. Unlocked ids are held in memory in sUnlockedIds, and the whole
 * set is written back on each unlock. It is saved as a string set on API 11 and above, or as one
 * ";;"-joined string below that.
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
import java.util.HashSet;
import java.util.Set;

public class TeltevikStoreManager {
	
	private static final String TAG = "TeltevikStoreManager";
	
	private static final String SHARED_PREFERENCES_KEY = "com.teltevik.SHARED_PREFERENCES";
	
	private static final String KEY_STORE_CREDITS = "com.teltevik.KEY_STORE_CREDITS";
	private static final String KEY_UNLOCKED_ICONS = "com.teltevik.UNLOCKED_ICONS";
	
	/**
	 * Default for getStringSet when the key is absent. It is only read, and its contents are
	 * copied into sUnlockedIds.
	 */
	private static final HashSet<String> EMPTY_UNLOCKED_ICONS = new HashSet<String>();;
	
	private static HashSet<String> sUnlockedIds;
	
	/**
	 * Ids are joined with this separator and split on it. split treats it as a regex, but it
	 * contains no special characters.
	 */
	private static final String IDS_DIVIDER = ";;";
	
	private static Context sContext = null;

	/**
	 * Calling this a second time only logs an error. It still replaces the context and reloads the
	 * unlocked ids from preferences.
	 */
	static void forceInit(final Context applicationContext) {
		if (sContext != null) {
			Log.e(true, TAG, "Calling init of TeltevikStoreManager more than once");
		}
		
		sContext = applicationContext;
		
		populateUnlockedIds();
	}


	public static boolean isStoreEnabled() {
		return TeltevikPrivateConfig.getInstance().creditsStoreEnabled;
	}

	
	/**
	 * A null icon counts as unlocked. An icon is locked only when the store is enabled, the data
	 * file flags it as locked, and its id is not in the unlocked set.
	 */
	public static boolean isIconLocked(IconData i, ITeltevikDataParser parser) {
		if (i == null) {
			return false;
		}
		
		if (isStoreEnabled() && i.isLocked(parser) && !isIconUnlocked(i.getId())) {
			return true;
		}
		
		return false;
	}

	/**
	 * Reads the balance, which seeds it if it is absent, and writes back the sum.
	 */
	public static void addUserCreditsAvailable(int amount) {
		int currentAmount = getUserCreditsLeft();
		int newAmount = currentAmount + amount;
		
		Log.i(TAG, "Adding more credits. Current amount: " + currentAmount + ". Addition: " + amount + ". New total: " + newAmount);
		
		writeNewValueToUserCredits(newAmount);
	}

	private static void writeNewValueToUserCredits(int newAmount) {
		SharedPreferences prefs = sContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(KEY_STORE_CREDITS, newAmount);
		edit.commit();
	}


	/**
	 * A balance equal to the price is enough; for example, 10 credits against a price of 10 gives
	 * true.
	 */
	public static boolean canUserBuyIcon(String iconId) {
		if (getUserCreditsLeft() >= TeltevikPrivateConfig.getInstance().getIconPriceInCredits(iconId)) {
			return true;
		}
		
		return false;
	}

	@SuppressLint("NewApi")
	public static void unlockIconAndDecreaseCredits(String id, String sourceScreen) {
		// HashSet.add returns false for an id already present. Only the log differs then: the set
		// is still saved and the price is still deducted below.
		boolean added = sUnlockedIds.add(id);
		
		if (!added) {
			Log.e(true, TAG, "Unlocking icon id which is already unlocked:" + id);
		} else {
			Log.i(TAG, "Unlocked icon id: " + id);
			
			GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Store", "Unlocked Icon", id, 0L);
			// The before and after balances are computed here, ahead of the real deduction at the
			// end of this method.
			AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.unlockIcon, null, TeltevikStoreManager.getUserCreditsLeft(), 
	 				TeltevikStoreManager.getUserCreditsLeft() - TeltevikPrivateConfig.getInstance().getIconPriceInCredits(id), 
	 				TeltevikPrivateConfig.getInstance().getIconPriceInCredits(id), false, id, sourceScreen, null, null);
		}
		
		
		SharedPreferences prefs = sContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();
		// The set is copied before handing it to the editor, so the stored value is a snapshot of
		// sUnlockedIds at this moment.
		if (Utils.isAndroidVersionAtLeast(11)) {
			edit.putStringSet(KEY_UNLOCKED_ICONS, new HashSet<String>(sUnlockedIds));
		} else {
			String unlockedIdsString = convertSetToIdsString(sUnlockedIds);
			edit.putString(KEY_UNLOCKED_ICONS, unlockedIdsString);
		}
		edit.commit();
		
		// Credits are deducted only after the unlocked set has been committed.
		decreaseUserCreditsAvailable(TeltevikPrivateConfig.getInstance().getIconPriceInCredits(id));
	}

	

	private static void decreaseUserCreditsAvailable(int amount) {
		int currentAmount = getUserCreditsLeft();
		int newAmount = currentAmount - amount;
		
		Log.i(TAG, "Decreasing credits. Current amount: " + currentAmount + ". Decrease: " + amount);
		
		writeNewValueToUserCredits(newAmount);
	}

	public static boolean isIconUnlocked(String id) {
		return sUnlockedIds.contains(id);
	}

	/**
	 * @return how many credits the user has left
	 */
	public static int getUserCreditsLeft() {
		SharedPreferences prefs = sContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Utils.getSharedPreferencesFlags());
		
		// On the first read, the configured initial credits are stored so that later adds and
		// deductions start from that value.
		if (!prefs.contains(KEY_STORE_CREDITS)) {
			Log.i(TAG, "Shared perfs do not contain a value for remaining credits, setting it to the configured initial value of: " + 
					TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
			writeNewValueToUserCredits(TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
		}
		
		int result = prefs.getInt(KEY_STORE_CREDITS, TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
		
		return result;
	}
	
	/**
	 * Should only be called once from init
	 */
	@SuppressLint("NewApi")
	private static void populateUnlockedIds() {
		Set<String> result = null;

		SharedPreferences prefs = sContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Utils.getSharedPreferencesFlags());
		
		// An absent key is only logged; both branches below then fall back to empty defaults.
		if (!prefs.contains(KEY_UNLOCKED_ICONS)) {
			Log.i(TAG, "Shared perfs do not contain a value for unlocked icons, so no locked icon will be unlocked");
		}

		if (Utils.isAndroidVersionAtLeast(11)) {
			try {
				result = prefs.getStringSet(KEY_UNLOCKED_ICONS, EMPTY_UNLOCKED_ICONS);
			} catch (ClassCastException ex) {
				Log.i(TAG, "Unlocked icons key doesn't contain a set, so user probably upgraded android version. Converting to a set");
				
				String resultString = prefs.getString(KEY_UNLOCKED_ICONS, "");
				
				result = convertIdsStringToSet(resultString);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putStringSet(KEY_UNLOCKED_ICONS, result);  // will override existing value of key
				edit.commit();
			}
		} else {
			String resultString = prefs.getString(KEY_UNLOCKED_ICONS, "");
			result = convertIdsStringToSet(resultString);
		}
		
		// A fresh HashSet is used so that later add calls never change the set returned by
		// SharedPreferences or the shared empty default.
		sUnlockedIds = new HashSet<String>();
		sUnlockedIds.addAll(result);
	}


	private static Set<String> convertIdsStringToSet(String idsString) {
		// split drops trailing empty strings; for example, "a;;b;;" yields ["a", "b"].
		String[] ids = idsString.split(IDS_DIVIDER);
		
		HashSet<String> result = new HashSet<String>();
		
		if (ids != null && ids.length > 0) {
			result.addAll(Arrays.asList(ids));
		} else {
			Log.w(false, TAG, "No ids to extract from ids string:" + idsString);
		}
		
		return result;
	}
	
	/**
	 * Each id is followed by the divider, so {a, b} becomes "a;;b;;" in HashSet iteration order.
	 * An empty or null set gives "".
	 */
	private static String convertSetToIdsString(HashSet<String> ids) {
		
		StringBuilder sb = new StringBuilder("");
		if (ids != null && !ids.isEmpty()) {
			for (String id : ids) {
				sb.append(id);
				sb.append(IDS_DIVIDER);
			}
		} else {
			Log.w(false, TAG, "No ids to convert to string:" + ids);
		}
		
		return sb.toString();
	}
	
}
