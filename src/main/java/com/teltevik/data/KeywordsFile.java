/*
 * Holds the sections of the keywords JSON as public fields that Gson fills by name. The empty
 * defaults let a bare instance stand for an empty file, and JsonParser repairs and keeps one of
 * these.
 */
package com.teltevik.data;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class KeywordsFile {
	/**
	 * "0.0" marks the default, which JsonParser exempts from its emptiness errors.
	 */
	public String version = "0.0";
	public HashMap<String, HashMap<String,HashSet<String>>> phrasesToIcons = new HashMap<String, HashMap<String,HashSet<String>>>();
	public HashSet<String> lockedIcons = new HashSet<String>();
	public HashMap<String,HashSet<String>> iconCategories = new HashMap<String, HashSet<String>>();
	public HashMap<String,HashSet<String>> iconFamilies = new HashMap<String, HashSet<String>>();
	public HashMap<Long, String> iconIdsToNames = new HashMap<Long, String>();
	public String[] superCategoriesOrder = new String[0];
	public ArrayList<String> familiesOrder = new ArrayList<String>();
	public HashMap<String,HashMap<String,String[]>> superCategoriesToIconFamilies = new HashMap<String, HashMap<String,String[]>>();
	public HashMap<String, String> primaryPhrases = new HashMap<String, String>();
	public HashMap<String, String> superCategoriesToIcons = new HashMap<String, String>();
	public HashMap<String, ArrayList<String>> superCategoriesToFamiliesOrder = new HashMap<String, ArrayList<String>>();
	
	/**
	 * Keys absent from the JSON keep the defaults above; a JSON null leaves a field null, which
	 * JsonParser checks.
	 */
	static KeywordsFile parseFromJson(String jsontext) {
		Gson gson = new Gson();
		KeywordsFile kw = gson.fromJson(jsontext, KeywordsFile.class);
		return kw;
	}
}
