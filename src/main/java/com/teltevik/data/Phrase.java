/*
 * Holds a phrase name, the substring of it that gets replaced, a weight and a substitute flag.
 * getPartToReplace falls back to the whole name when no part is set, and equality, the display
 * string and isFullReplacement all use that effective part. Both setters log an error when the
 * part is not inside the name, but they still keep the value.
 */
package com.teltevik.data;

import com.teltevik.Log;

import java.io.Serializable;

public class Phrase implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = null;
	private String name;
	private int weight = 1;
	private boolean substitute = true;
	private String partToReplace = null;
	
	public Phrase(){
		this.weight = 1;
		substitute = true;
		partToReplace = null;
	}
	
	public Phrase(String name, String partToReplace) {
		this();
		setName(name);
		setPartToReplace(partToReplace);
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name){
		this.name = name;
		// A null name throws here, because the check calls indexOf on the name.
		getIndexOfPartToReplaceInPhrase();
	}
	
	public int getWeight() {
		return weight;
	}
	
	public void setWeight(int wheight){
		this.weight = wheight;
	}

	public boolean isSubstitute() {
		return substitute;
	}

	public void setSubstitute(boolean substitute) {
		this.substitute = substitute;
	}
	
	/**
	 * @return the part to replace.
	 * If not set will return the entire phrase
	 */
	public String getPartToReplace() {
		if(partToReplace == null || "".equals(partToReplace)){
			return getName();
		}
		return partToReplace;
	}

	/**
	 * @return Index of the partToReplace in phrase. -1 If not found inside the phrase (Error)
	 */
	public int getIndexOfPartToReplaceInPhrase(){
		// For the name "good morning" with the part "morning" this returns 5. With no part set,
		// the part is the name itself and the result is 0.
		int result = getName().indexOf(getPartToReplace());
		if(result == -1){
			Log.e(true, TAG, "Part to replace is not inside phrase: " + this);
		}
		return result;
	}
	
	/**
	 * @param partToReplace the partToReplace to set
	 */
	public void setPartToReplace(String partToReplace) {
		this.partToReplace = partToReplace;
		getIndexOfPartToReplaceInPhrase();
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Phrase)) {
			return false;
		}
		return equals((Phrase)o);
	}
	
	public boolean equals(Phrase o) {
		if(!this.getName().equals(o.getName()) || 
           !this.getPartToReplace().equals(o.getPartToReplace()) ||
		   this.getWeight() != o.getWeight() ||
		   this.isSubstitute() != o.isSubstitute()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public int hashCode() {
		// Hashing the name alone agrees with equals, since equal phrases share a name.
		return getName().hashCode();
	}

	@Override
	public String toString() {
		return "Phrase [getName()=" + getName() + ", getWeight()=" + getWeight() + ", isSubstitute()=" + isSubstitute()
				+ ", getPartToReplace()=" + getPartToReplace() + "]";
	}
	
	public String getPhraseSubphraseString() {
		return getPhraseSubphraseString(getName(), getPartToReplace());
	}
	
	public static String getPhraseSubphraseString(String phraseName, String partToReplace) {
		String result =  String.format("%s - %s", phraseName, 
				                       (phraseName.equalsIgnoreCase(partToReplace) ? "(null)" : partToReplace));
		return result;
	}

	public boolean isFullReplacement(){
		return getPartToReplace().equalsIgnoreCase(getName());
	}
}
