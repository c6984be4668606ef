/*
 * Loads the keywords JSON file from the storage manager's keywords directory and fills in an empty
 * default for any section that is missing. It then builds lookup tables that map phrases, icon
 * codes, icon ids and icon file names to shared IconData objects. Each IconData is created once in
 * the main loop and later receives categories, families and a numeric id from the file's other
 * sections. The getters and queries read these tables or the retained KeywordsFile. Until
 * parseDataFile succeeds, they see the empty values the fields start with.
 */
package com.teltevik.data;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

class JsonParser implements ITeltevikDataParser {

	private static final String TAG = "Json Parser";

	/**
	 * A name treated as a known phrase and icon id that may have no icons or no IconData; the
	 * checks below skip it without logging.
	 */
	private static final String REVERT_TO_TEXT_ICON_NAME = "revert_to_text.png";
	
	/**
	 * Key is a phrase name plus sub-phrase pair, value is the icons it maps to. After a parse,
	 * this class replaces these tables whole and never edits them in place.
	 */
	private HashMap<Phrase,HashSet<IconData>> mPositivePhrasesForSubstitutionToIcons = new HashMap<Phrase, HashSet<IconData>>();
	/**
	 * Keyed by IconData.getCode() of each icon built in the main loop.
	 */
	private HashMap<String,IconData> mIconCodesToIconData = new HashMap<String, IconData>();
	private HashMap<String,IconData> mIconIdsToIconData = new HashMap<String, IconData>();
	/**
	 * Keyed by IconData.getFileName(); used to attach the numeric ids from iconIdsToNames and by
	 * getIconIdByName.
	 */
	private HashMap<String, IconData> mIconPathsToIconData = new HashMap<String, IconData>();
	/**
	 * Every phrase name in phrasesToIcons, including names that had no icons.
	 */
	private HashSet<String> mPositivePhrasesForSubstitution = new HashSet<String>();
	/**
	 * Groups the Phrase objects that share a phrase name, one per sub-phrase.
	 */
	private HashMap<String,HashSet<Phrase>> mPositivePhraseNamesToPhrases = new HashMap<String,HashSet<Phrase>>();
	/**
	 * The parsed file is kept because queries read its sections directly; after a parse every
	 * top-level section is non-null because of the checks in parseDataFile.
	 */
	private KeywordsFile mKeywordsFile = new KeywordsFile();
	
	/**
	 * Snapshot arrays of the family and category names, rebuilt from the key sets after each
	 * parse, in hash-map order.
	 */
	private String[] mIconFamilies = new String[0];
	private String[] mIconCategories = new String[0];
	
	public JsonParser() {
	}
	
	/**
	 * Parses the data file in keywords folder into the local data structures 
	 * @param resultOfUpdate If the data update worked.
	 * @param storageManager The TeltevikStorageManager
	 */
	@Override
	public void parseDataFile(boolean resultOfUpdate, TeltevikStorageManager storageManager) {
		// An exception caught by the outer handler before the fields are assigned leaves the
		// previous tables in place.
		try {

			long start = System.currentTimeMillis();

			File jsonFile;
				jsonFile = new File(storageManager.getKeywordsDir().getAbsolutePath() + "/" + "keywords");

				// Stays null when the file is missing, unreadable or not parsed, and is then
				// replaced by an empty default instance.
				KeywordsFile keywordsFile = null;

				String jsontext = "";
				if (jsonFile.exists()) {
					try {
						FileInputStream is = new FileInputStream(jsonFile);
						int size = is.available();

						// Read the entire file into a local byte buffer.
						byte[] buffer = new byte[size];
						// This loop ends when the buffer is full or at end of stream. The buffer is
						// sized from available(), which is taken to be the whole file length for a
						// local file.
						int offset = 0;
						int count;
						while (offset < buffer.length && (count = is.read(buffer, offset, buffer.length - offset)) != -1) {
							offset += count;
						}
						// jsontext lives outside the inner try so both the error log and the
						// timing report can use it.
						jsontext = new String(buffer, "UTF-8");
						is.close();
						keywordsFile = KeywordsFile.parseFromJson(jsontext);

						if (keywordsFile == null) {
							Log.e(true,TAG, "Could not parse keywords JSON!!");
						}
					}
					catch (Exception ex) {
						Log.e(true,TAG, "Error occured while trying to parse Keywords JSON: " + jsontext, ex);
					}

				}
				else {
					// resultOfUpdate decides whether a missing file is logged as an error or only
					// as info.
					if (resultOfUpdate) {
						Log.e(true,TAG, "Could not find keywords file: " + jsonFile.getAbsolutePath());
					}
					else {
						// Called before the data update, so a missing file is not an error
						Log.i(TAG, "Could not find keywords file: " + jsonFile.getAbsolutePath());
					}
				}
				if (keywordsFile == null) {
					keywordsFile = new KeywordsFile();
				}

				// Error checks

				if (keywordsFile.version == null) {
					Log.e(true,TAG, "No kw version definition in kw file");
					keywordsFile =  new KeywordsFile();
				}
				// Same pattern for each section: a null section, or an empty one in a file whose
				// version is not "0.0", becomes an empty collection. The error is logged only when
				// Utils.compareVersionStrings against "2.6" gives a non-negative result. An empty
				// default file with version "0.0" passes silently.
				if (keywordsFile.superCategoriesToIcons == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.superCategoriesToIcons.isEmpty())) {
					int comparisonResult = Utils.compareVersionStrings(keywordsFile.version, "2.6").result;
					if (comparisonResult >= 0) {
						Log.e(true,TAG, "No super categories to tab icons definition in kw file with version: " + keywordsFile.version);
					}
					keywordsFile.superCategoriesToIcons = new HashMap<String, String>();
				}
				
				if (keywordsFile.primaryPhrases == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.primaryPhrases.isEmpty())) {
					int comparisonResult = Utils.compareVersionStrings(keywordsFile.version, "2.6").result;
					if (comparisonResult >= 0) {
						Log.e(true,TAG, "No primary phrases definition in kw file with version: " + keywordsFile.version);
					}
					keywordsFile.primaryPhrases = new HashMap<String, String>();
				}

				// Only null is checked here, so an empty locked set is accepted for any version.
				if (keywordsFile.lockedIcons == null) {
					Log.w(keywordsFile.lockedIcons == null,TAG, "No locked icons definition in kw file with version: " + keywordsFile.version);
					keywordsFile.lockedIcons = new HashSet<String>();
				}
				
				if (keywordsFile.superCategoriesOrder == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.superCategoriesOrder.length == 0)) {
					int comparisonResult = Utils.compareVersionStrings(keywordsFile.version, "2.6").result;
					if (comparisonResult >= 0) {
						Log.e(true,TAG, "No super categories order definition in kw file with version: " + keywordsFile.version);
					}
					keywordsFile.superCategoriesOrder = new String[0];
				}
				
				// Unlike the sections above, these are logged as errors whatever the version.
				if (keywordsFile.iconIdsToNames == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.iconIdsToNames.isEmpty())) {
					Log.e(true,TAG, "No icon ids to names definition in kw file with version: " + keywordsFile.version);
					keywordsFile.iconIdsToNames = new HashMap<Long, String>();
				}

				if (keywordsFile.phrasesToIcons == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.phrasesToIcons.isEmpty())) {
					Log.e(true,TAG, "No phrases to icons definition in kw file with version: " + keywordsFile.version);
					keywordsFile.phrasesToIcons = new HashMap<String, HashMap<String,HashSet<String>>>();
				}

				if (keywordsFile.iconCategories == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.iconCategories.isEmpty())) {
					Log.e(true,TAG, "No categories definition in kw file with version: " + keywordsFile.version);
					keywordsFile.iconCategories = new HashMap<String, HashSet<String>>();
				}

				if (keywordsFile.iconFamilies == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.iconFamilies.isEmpty())) {
					Log.e(true,TAG, "No families definition in kw file with version: " + keywordsFile.version);
					keywordsFile.iconFamilies = new HashMap<String, HashSet<String>>();
				}

				if (keywordsFile.superCategoriesToIconFamilies == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.superCategoriesToIconFamilies.isEmpty())) {
					int comparisonResult = Utils.compareVersionStrings(keywordsFile.version, "2.6").result;
					if (comparisonResult >= 0) {
						Log.e(true,TAG, "No super categories to icon families definition in kw file with version: " + keywordsFile.version);
					}
					keywordsFile.superCategoriesToIconFamilies = new HashMap<String, HashMap<String,String[]>>();
				}
				if (keywordsFile.familiesOrder == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.familiesOrder.isEmpty())) {
					int comparisonResult = Utils.compareVersionStrings(keywordsFile.version, "2.6").result;
					if (comparisonResult >= 0) {
						Log.e(true,TAG, "No families order definition in kw file with version: " + keywordsFile.version);
					}
					keywordsFile.familiesOrder = new ArrayList<String>();
				}
				if (keywordsFile.superCategoriesToIconFamilies == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.superCategoriesToIconFamilies.isEmpty())) {
					int comparisonResult = Utils.compareVersionStrings(keywordsFile.version, "2.6").result;
					if (comparisonResult >= 0) {
						Log.e(true,TAG, "No super categories to icon families definition in kw file with version: " + keywordsFile.version);
					}
					keywordsFile.superCategoriesToIconFamilies = new HashMap<String, HashMap<String,String[]>>();
				}
				if (keywordsFile.superCategoriesToFamiliesOrder == null || (!keywordsFile.version.equalsIgnoreCase("0.0") && keywordsFile.superCategoriesToFamiliesOrder.isEmpty())) {
					int comparisonResult = Utils.compareVersionStrings(keywordsFile.version, "2.6").result;
					if (comparisonResult >= 0) {
						Log.e(true,TAG, "No super categories to families order definition in kw file with version: " + keywordsFile.version);
					}
					keywordsFile.superCategoriesToFamiliesOrder = new HashMap<String, ArrayList<String>>();
				}
				
				// Done with the error checks
				
				HashMap<Phrase,HashSet<IconData>> positivePhrasesForSubstitutionToIcons = new HashMap<Phrase, HashSet<IconData>>();
				HashMap<String,IconData> iconCodeToIcon = new HashMap<String, IconData>();
				HashMap<String,IconData> iconIdToIcon = new HashMap<String, IconData>();
				HashMap<String, IconData> iconPathToIcon = new HashMap<String, IconData>();
				HashMap<String,HashSet<Phrase>> positivePhraseNamesToPhrases = new HashMap<String,HashSet<Phrase>>();

				// Main Loop
				for (Map.Entry<String, HashMap<String, HashSet<String>>> entry : keywordsFile.phrasesToIcons.entrySet()) {
					String phraseName = entry.getKey();

					HashMap<String,HashSet<String>> subPhrasesToIcons = entry.getValue();

					// A name with no sub-phrases contributes no Phrase but still ends up in
					// mPositivePhrasesForSubstitution.
					if (subPhrasesToIcons==null||subPhrasesToIcons.isEmpty()) {
						// No icons for this phrase
						if (phraseName.equals(REVERT_TO_TEXT_ICON_NAME)) {
							continue;
						}
						Log.w(true,TAG, "No icons for phrase with name: " + phraseName + " in kw file with version: " + keywordsFile.version);
						continue;
					}

					for (Map.Entry<String, HashSet<String>> entry2 : subPhrasesToIcons.entrySet()) {
						String subPhrase = entry2.getKey();
						HashSet<String> iconIds = entry2.getValue();

						Phrase p = new Phrase(phraseName, subPhrase);
						// Populate positivePhraseNamesToPhrases
						{

							HashSet<Phrase> phrases = positivePhraseNamesToPhrases.get(phraseName);
							if (phrases == null) {
								phrases = new HashSet<Phrase>();
								positivePhraseNamesToPhrases.put(phraseName, phrases);
							}
							phrases.add(p);
						}

						// A fresh set for each Phrase; repeated ids in one list collapse here.
						HashSet<IconData> iconDatas = new HashSet<IconData>();

						// The same icon id can appear under several phrases. The first occurrence
						// creates the IconData and later ones reuse it, so every phrase set shares
						// the instance that gets the categories, families and new ids below.
						for (String iconId : iconIds) {
							IconData iconData = iconIdToIcon.get(iconId);
							if (iconData == null) {
								iconData = new IconData(iconId);
								iconCodeToIcon.put(iconData.getCode(), iconData);
								iconIdToIcon.put(iconId, iconData);
								iconPathToIcon.put(iconData.getFileName(), iconData);
							}
							iconDatas.add(iconData);
						}
						positivePhrasesForSubstitutionToIcons.put(p, iconDatas);
					}
				}

				// Tables are published only after the main loop finishes, so an exception inside
				// the loop keeps the previous ones.
				mPositivePhrasesForSubstitutionToIcons = positivePhrasesForSubstitutionToIcons;
				// Copied from the key set, so it includes names skipped above for having no icons.
				mPositivePhrasesForSubstitution = new HashSet<String>(keywordsFile.phrasesToIcons.keySet());
				if (mPositivePhrasesForSubstitution.isEmpty()) {
					if (!keywordsFile.version.equalsIgnoreCase("0.0")) {
						Log.w(true,TAG, "empty positive phrases for substitution in kw file with version: " + keywordsFile.version);
					}
				}
				mIconCodesToIconData = iconCodeToIcon;
				mIconIdsToIconData = iconIdToIcon;
				mIconPathsToIconData = iconPathToIcon;
				mPositivePhraseNamesToPhrases = positivePhraseNamesToPhrases;
				mKeywordsFile = keywordsFile;

				mIconFamilies = new String[mKeywordsFile.iconFamilies.keySet().size()];
				mKeywordsFile.iconFamilies.keySet().toArray(mIconFamilies);
				mIconCategories = new String[mKeywordsFile.iconCategories.keySet().size()];
				mKeywordsFile.iconCategories.keySet().toArray(mIconCategories);

				// Categories refer to icon ids, and ids that no phrase produced have no IconData
				// and are skipped. The code changes the shared instances, so every phrase's icon
				// set sees the added categories.
				for (Map.Entry<String,HashSet<String>> entry : mKeywordsFile.iconCategories.entrySet()) {
					String category = entry.getKey();
					HashSet<String> iconIds = entry.getValue();
					for (String iconId : iconIds) {
						IconData icon = mIconIdsToIconData.get(iconId);
						if (icon == null) {
							if (!iconId.equalsIgnoreCase(REVERT_TO_TEXT_ICON_NAME)) {
								Log.e(true,TAG, "Icon id which is present in Categories is not in icon ids to icon data mapping: " + iconId);
							}
							continue;
						}
						icon.addCategory(category);
					}
				}

				for (Map.Entry<String,HashSet<String>> entry : mKeywordsFile.iconFamilies.entrySet()) {
					String family = entry.getKey();
					HashSet<String> iconIds = entry.getValue();
					for (String iconId : iconIds) {
						IconData icon = mIconIdsToIconData.get(iconId);
						if (icon == null) {
							if (!iconId.equalsIgnoreCase(REVERT_TO_TEXT_ICON_NAME)) {
								Log.e(true,TAG, "Icon id which is present in Families is not in icon ids to icon data mapping: " + iconId);
							}
							continue;
						}
						icon.addFamily(family);
					}
				}

				// Only logs; icons missing a family or category stay in the tables.
				for (IconData icon : mIconIdsToIconData.values()) {
					if (!icon.hasFamilies()) {
						Log.e(true,TAG, "Icon doesn't have families " + icon.getId());
					}
					if (!icon.hasCategories()) {
						Log.e(true,TAG, "Icon doesn't have categories " + icon.getId());
					}
				}

				// iconIdsToNames maps a numeric id to an icon file name, matched through the
				// file-name table. For example, an entry 42 -> "x.png" sets idNew 42 on the icon
				// whose file name is "x.png", which getIconIdByName("x.png") then returns. If two
				// ids name the same file, the one visited last wins.
				for (Long newId : mKeywordsFile.iconIdsToNames.keySet()) {
					String iconPath = mKeywordsFile.iconIdsToNames.get(newId);
					IconData icon = mIconPathsToIconData.get(iconPath);
					if (icon == null) {
						if (!iconPath.equals(REVERT_TO_TEXT_ICON_NAME)) {
							Log.e(true,TAG, "icon doesn't exist in icon paths to icon data: " + iconPath);
						}						
						continue;
					}
					icon.setIdNew(newId);
				}


				// Reports the time since start and the JSON length; jsontext is still "" when no
				// file was read.
				if(AnalyticsReporter.isInitialized()) {
					AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, start, "Performance", "Create Data From Json", "num Json chars: " + String.valueOf(jsontext.length()), TAG, "num chars");
				}
		}
		catch (Exception ex) {
			Log.e(true,TAG, "Could not parse keywords JSON!!", ex);
		}
	}

	@Override
	public HashMap<Phrase, HashSet<IconData>> getPositivePhrasesForSubstitutionToIcons() {
		// Each getter returns the field itself, not a copy. A later parse replaces the field, so
		// maps already handed out keep the older data.
		return mPositivePhrasesForSubstitutionToIcons;
	}
	@Override
	public HashMap<String, IconData> getIconCodesToIconData() {
		return mIconCodesToIconData;
	}
	@Override
	public HashMap<String, IconData> getIconIdsToIconData() {
		return mIconIdsToIconData;
	}

	@Override
	public HashMap<String, IconData> getIconPathsToIconData() {
		return mIconPathsToIconData;
	}
	@Override
	public HashSet<String> getPositivePhrasesForSubstitution() {
		return mPositivePhrasesForSubstitution;
	}

	@Override
	public Phrase getPositivePhraseForSubstitutionWithLongestReplacement(String name) {
		// Keeps the substitute Phrase with the longest getPartToReplace() among those sharing the
		// name. The strict comparison keeps the first of equal-length candidates in HashSet order,
		// and because maxLength starts at 0 a zero-length part is never chosen. Returns null when
		// the name is unknown or has no substitute.
		HashSet<Phrase> phrases = mPositivePhraseNamesToPhrases.get(name);
		if (phrases == null) {
			return null;
		}
		Phrase result = null;
		int maxLength = 0;
		for (Phrase phrase : phrases) {
			if (phrase.isSubstitute())
			{
				if (phrase.getPartToReplace().length() > maxLength) {
					result = phrase;
					maxLength=result.getPartToReplace().length();
				}
			}
		}

		return result;
	}
	@Override
	public String getKeywordsVersion() {
		return mKeywordsFile.version;
	}

	@Override
	public boolean isIconInFamily(String id, String family) {
		// An unknown family logs a warning and answers false, the same as an icon outside the
		// family.
		HashSet<String> iconsInFamily = mKeywordsFile.iconFamilies.get(family);
		if (iconsInFamily == null) {
			Log.w(true, TAG, "No icons in family: " + family + ". KW version is: " + mKeywordsFile.version);
			return false;
		}
		else {
			return iconsInFamily.contains(id);
		}
	}
	@Override
	public boolean isIconInCategory(String id, String category) {
		HashSet<String> iconsInCategory = mKeywordsFile.iconCategories.get(category);
		if (iconsInCategory == null) {
			Log.w(true, TAG, "No icons in category: " + category + ". KW version is: " + mKeywordsFile.version);
			return false;
		}
		else {
			return iconsInCategory.contains(id);
		}
	}
	
	@Override
	public boolean isIconLocked(String id) {
		// lockedIcons is non-null after parsing, so an unknown id simply yields false.
		return mKeywordsFile.lockedIcons.contains(id);
	}
	@Override
	public String getAssetsVersion() {
		// Fixed value, independent of the parsed file.
		return "0.0";
	}
	@Override
	public String[] getIconCategories() {
		return mIconCategories;
	}
	@Override
	public String[] getIconSuperCategoriesInOrder() {
		return mKeywordsFile.superCategoriesOrder;
	}
	@Override
	public String getSuperCategoryTabIconName(String category) {
		// Returns null when the super category has no tab icon.
		return mKeywordsFile.superCategoriesToIcons.get(category);
	}
	
	
	
	@Override
	public String[] getIconFamilies() {
		return mIconFamilies;
	}

	@Override
	public String[] getAllIconsInCategory(String category) {
		HashSet<String> icons = mKeywordsFile.iconCategories.get(category);
		// A missing or empty category gives null, not an empty array.
		if (icons == null || icons.isEmpty()) {
			Log.w(true, TAG, "No icons in category: " + category + ". KW version is: " + mKeywordsFile.version);
			return null;
		}
		else {
			String[] result = new String[icons.size()];
			icons.toArray(result);
			return result;
		}
	}
	@Override
	public HashMap<String, String[]> getIconsByFamilyInSuperCategory(String category) {
		// Returns null for an unknown super category.
		return mKeywordsFile.superCategoriesToIconFamilies.get(category);
	}
	@Override
	public String[] getIconsInSuperCategoryAndFamily(String category, String family) {
		HashMap<String, String[]> map = getIconsByFamilyInSuperCategory(category);
		if (map == null) {
			Log.e(true, TAG, "No families definition for super category: " + category + ". KW version is: " + mKeywordsFile.version);
			return null;
		}
		else {
			// Returns null when the family is not listed under that super category.
			return map.get(family);
		}
	}
	
	/**
	 * Sorts the families in the array in the order defined for the super category,
	 * or in the default families order if the super category has none.
	 * Families that aren't in that order go to the end of the list.
	 * 
	 * @param superCategory
	 * @param families
	 */
	@Override
	public void sortFamiliesInOrder(String superCategory, String[] families) {
		// Sorts in place. The super category's own order wins; an absent or empty one falls back
		// to familiesOrder, and if that is empty too the array is left unchanged.
		ArrayList<String> familiesOrderForCategoryTemp = mKeywordsFile.superCategoriesToFamiliesOrder.get(superCategory);
		if (familiesOrderForCategoryTemp == null || familiesOrderForCategoryTemp.isEmpty()) {
			familiesOrderForCategoryTemp = mKeywordsFile.familiesOrder;
		}
		if (familiesOrderForCategoryTemp.isEmpty()) {
			Log.e(true, TAG, "No definition for defalut families order. KW version is: " + mKeywordsFile.version + ". super category: " + superCategory);
			return;
		}
		
		final ArrayList<String> familiesOrderForCategory = familiesOrderForCategoryTemp;
		
		Arrays.sort(families, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				try {
					// A family's rank is its index in the order list, or -1 when absent. Example:
					// order [a, b, c] sorts {c, x, a} to {a, c, x}. Two unlisted families compare
					// equal, and Arrays.sort on objects is stable, so they keep their input order
					// at the end.
					int leftIndex = familiesOrderForCategory.indexOf(lhs);
					int rightIndex = familiesOrderForCategory.indexOf(rhs);
					
					if (leftIndex == rightIndex) {
						return 0;
					}
					
					if (leftIndex == -1) {
						return 1;
					}
					
					if (rightIndex == -1) {
						return -1;
					}
					
					// Equal indexes were handled above, so here the left family comes later in the
					// order.
					if (leftIndex >= rightIndex) {
						return 1;
					}

				} catch (Exception ex) {
					Log.e(true, TAG, "Caught Exception in compare", ex);
					// On an exception the pair is treated as equal.
					return 0;
				}
				
				// Reached only when the left index is smaller, so the left family sorts first.
				return -1;
			}});
	}
	@Override
	public ArrayList<String> getFamiliesInOrderForSuperCategory(String superCategory) {
		// Returns null when the super category defines no order; unlike sortFamiliesInOrder, there
		// is no fallback to familiesOrder.
		return mKeywordsFile.superCategoriesToFamiliesOrder.get(superCategory);
	}
	@Override
	public Phrase getPrimaryPhraseForIcon(IconData icon) {
		// primaryPhrases maps an icon id to a phrase name. The result is the first
		// full-replacement Phrase under that name, in HashSet order if several qualify; each
		// failed lookup logs and returns null.
		String primaryPhraseName = mKeywordsFile.primaryPhrases.get(icon.getId());
		if (primaryPhraseName == null) {
			Log.e(true, TAG, "No primary phrase for icon with id: " + icon.getId() + ". KW version is: " + mKeywordsFile.version);
			return null;
		}
		HashSet<Phrase> phrases = mPositivePhraseNamesToPhrases.get(primaryPhraseName);
		if (phrases == null) {
			Log.e(true, TAG, "No positive phrase for phrase name: " + primaryPhraseName + ". KW version is: " + mKeywordsFile.version);
			return null;
		}
		for (Phrase p : phrases) {
			if (p.isFullReplacement()) {
				return p;
			}
		}
		
		Log.e(true, TAG, "Phrase with name " + primaryPhraseName + " which is primary for icon with id: " + icon.getId() + " is not a full replacement. KW version is: " + mKeywordsFile.version);
		return null;
	}
	@Override
	public String getIconNameById(long id) {
		// The long argument is boxed to match the map's Long keys.
		return mKeywordsFile.iconIdsToNames.get(id);
	}

	@Override
	public Long getIconIdByName(String name) {
		// Reverse of getIconNameById through the file-name table: null for an unknown name,
		// otherwise the id set from iconIdsToNames.
		IconData icon = getIconPathsToIconData().get(name);
		if (icon == null) {
			return null;
		}
		
		return icon.getIdNew();
	}
}
