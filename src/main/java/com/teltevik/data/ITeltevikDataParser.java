/*
 * Declares the contract for loading the icon data file and querying it. parseDataFile takes a
 * storage manager and a re-parse flag, and the other methods read from what it loads. They expose
 * icons keyed by code, id and path, phrase-to-icon maps used for substitution, and groupings by
 * category, family and super-category.
 */
package com.teltevik.data;

import com.teltevik.IconData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public interface ITeltevikDataParser {
	
	void parseDataFile(boolean reParse, TeltevikStorageManager storageManager);
	
	public HashMap<Phrase, HashSet<IconData>> getPositivePhrasesForSubstitutionToIcons();
	
	public HashMap<String, IconData> getIconCodesToIconData();
	
	public HashMap<String, IconData> getIconIdsToIconData();
	
	public HashMap<String, IconData> getIconPathsToIconData();
	
	public HashSet<String> getPositivePhrasesForSubstitution();
	
	/**
	 * Picks one positive substitution phrase for the given source string, the one whose
	 * replacement is longest.
	 */
	Phrase getPositivePhraseForSubstitutionWithLongestReplacement(String sourceString);
	
	public String getKeywordsVersion(); 
	
	public boolean isIconInFamily(String iconId, String family);
	public boolean isIconInCategory(String iconId, String category);
	/**
	 * This is the raw flag from the data file. TeltevikStoreManager.isIconLocked also accounts for
	 * the store setting and for purchases.
	 */
	public boolean isIconLocked(String iconId);
	
	String getAssetsVersion();
	
	public String[] getIconCategories();
	public String[] getIconFamilies();
	public String[] getAllIconsInCategory(String category);
	HashMap<String, String[]> getIconsByFamilyInSuperCategory(String superCategory);
	String[] getIconsInSuperCategoryAndFamily(String superCategory, String family);
	public Phrase getPrimaryPhraseForIcon(IconData i);
	
	String[] getIconSuperCategoriesInOrder(); 
	String getSuperCategoryTabIconName(String superCategory);
	/**
	 * Returns nothing, so any ordering it applies has to be written into the passed families
	 * array.
	 */
	void sortFamiliesInOrder(String superCategory,	String[] families);
	ArrayList<String> getFamiliesInOrderForSuperCategory(String superCategory);
	
	String getIconNameById(long iconId);
	/**
	 * Returns a boxed Long rather than a long, so the result type allows null.
	 */
	Long getIconIdByName(String iconName);

}
