/*
 * Holds one group of icons: its id, the icon paths it covers, and the positive and negative
 * phrases attached to it. All accessors are package-private.
 */
package com.teltevik.data;

import java.util.ArrayList;
import java.util.List;

public class IconGroup {
	
	private String id;
	private List<String> iconPaths;
	private List<Phrase> positivePhrases;
	private List<Phrase> negativePhrases;
	
	/**
	 * All three lists start empty rather than null. The getters return these same list objects, so
	 * callers can fill a group by adding to them.
	 */
	public IconGroup() {
		setIconPaths(new ArrayList<String>());
		setPositivePhrases(new ArrayList<Phrase>());
		setNegativePhrases(new ArrayList<Phrase>());
	}
	
	String getId() {
		return id;
	}
	void setId(String id) {
		this.id = id;
	}
	
	List<String> getIconPaths() {
		return iconPaths;
	}
	void setIconPaths(List<String> iconPaths) {
		this.iconPaths = iconPaths;
	}
	
	List<Phrase> getPositivePhrases() {
		return positivePhrases;
	}
	void setPositivePhrases(List<Phrase> positivePhrases) {
		this.positivePhrases = positivePhrases;
	}
	
	List<Phrase> getNegativePhrases() {
		return negativePhrases;
	}
	void setNegativePhrases(List<Phrase> negativePhrases) {
		this.negativePhrases = negativePhrases;
	}
}
