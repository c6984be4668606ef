package com.teltevik;

import com.teltevik.data.ITeltevikDataParser;

import java.io.Serializable;
import java.util.HashSet;

/**
 * Icon identity plus its text code. The code layout is ICON_CODE_PREFIX, id,
 * REPLACEMENT_TEXT_PREFIX, replaced text, PHRASE_NAME_PREFIX, phrase name,
 * REPLACEMENT_TEXT_SUFFIX; the static parsers below depend on this exact order.
 */
public class IconData implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String mFileNAme;
	private String mId;
	private String mCode;
	
	private HashSet<String> mCategories;
	private HashSet<String> mFamilies;
	
	private static final String ICON_CODE_PREFIX = "--teltevik--";
	private static final String REPLACEMENT_TEXT_PREFIX = "--RTS--";
	private static final String PHRASE_NAME_PREFIX = "--PN--";
	private static final String REPLACEMENT_TEXT_SUFFIX = "--RTE--";
	
	private long mIdNew;
	
	private static final String TAG = "IconData";
	
	public static final int EMPTY_EMOJI_CODEPOINT = -1;

	/**
	 * Both codepoints stay EMPTY_EMOJI_CODEPOINT until set; the second is set only when the first is.
	 */
	public int firstEmojiCodepoint = EMPTY_EMOJI_CODEPOINT;
	public int secondEmojiCodepoint = EMPTY_EMOJI_CODEPOINT;
	
	public IconData(String id)
	{
		// File name and id start out equal; equality and hashing read different ones of the two.
		mFileNAme = id;
		mId = id;
		mCode = getCodeFromName(mId);
		
		mCategories = new HashSet<String>();
		mFamilies = new HashSet<String>();		
	}
	
	/**
	 * Copies the id, categories, families and the already parsed codepoints.
	 */
	protected IconData(IconData iconData)
	{
		this(iconData.getId());
		mCategories.addAll(iconData.mCategories);
		mFamilies.addAll(iconData.mFamilies);
		mIdNew = iconData.mIdNew;
		this.firstEmojiCodepoint = iconData.firstEmojiCodepoint;
		this.secondEmojiCodepoint = iconData.secondEmojiCodepoint;
	}
	
	/**
	 * Return emoji representation of the specific icon in a unicode string.
	 * Note2: Returns null if no representation exists
	 * @return emoji representation of the specific icon in a unicode string
	 */
	public String getUnicodeRepresentation() {
		if (firstEmojiCodepoint == EMPTY_EMOJI_CODEPOINT) {
			return null;
		}
		
		return new String(new int[]{firstEmojiCodepoint, secondEmojiCodepoint}, 0, 
				secondEmojiCodepoint == EMPTY_EMOJI_CODEPOINT ? 1 : 2);
	}
	
	/**
	 * Family, category and lock state come from the parser, not from the local sets.
	 */
	public boolean isInFamily(String family, ITeltevikDataParser dataParser)
	{
		return dataParser.isIconInFamily(getId(), family);
	}
	
	public boolean isInCategory(String category, ITeltevikDataParser dataParser)
	{
		return dataParser.isIconInCategory(getId(), category);
	}
	
	public boolean isLocked(ITeltevikDataParser dataParser)
	{
		return dataParser.isIconLocked(getId());
	}
	
	
	public String getFileName()
	{
		return mFileNAme;
	}

	public String getId()
	{
		return mId;
	}
	
	public boolean isValid()
	{
		return true;
	}
	
	public String getCode()
	{
		return mCode;
	}
	
	/**
	 * The phrase name prefix is always written, even with no phrase name, so the parsers that
	 * require it still find it. For example id "a", text "hi", no phrase gives
	 * "--teltevik--a--RTS--hi--PN----RTE--".
	 */
	public String getCode(String textWhichTheIconReplaced, String phraseName)
	{
		String code = getCode() + textWhichTheIconReplaced;
		code += PHRASE_NAME_PREFIX;
		if (phraseName != null && !Utils.isStringEmpty(phraseName))
		{
			code += phraseName;
		}
		code += REPLACEMENT_TEXT_SUFFIX;
		return code;
	}
	
	@Override
	public int hashCode() 
	{
		// Hashes the id with case, while equals compares file names ignoring case.
		return getId().hashCode();
	}
	
	@Override
	public boolean equals(Object o) 
	{
		if (o == null)
		{
			return false;
		}	
		else
		{
			if (o instanceof IconData)
			{
				return this.equals((IconData)o);
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Two null file names count as equal; a null on only one side is unequal.
	 */
	public boolean equals(IconData o) 
	{
		if (o == null)
		{
			return false;
		}
		else
		{
			if (o.getFileName() == null)
			{
				if (this.getFileName() == null)
				{
					return true;
				}
			}
			else
			{
				return o.getFileName().equalsIgnoreCase(this.getFileName());
			}
		}
		return false;
	}
	
	public static String getCodeFromName(String name)
	{
		final String code = ICON_CODE_PREFIX + name +
				REPLACEMENT_TEXT_PREFIX;
		return code;
	}
	
	/**
	 * Returns the icon id encoded in the given code.
	 */
	public static String getIconIdFromCode(String code)
	{
		String result = "";
		int start = code.indexOf(ICON_CODE_PREFIX);
		if (start == -1)
		{
			Log.w(true, TAG, "could not find start of icon code in code: " + code);
			return result;
		}
		int iconCodeStart = start+ICON_CODE_PREFIX.length();
		int iconCodeEnd = code.indexOf(REPLACEMENT_TEXT_PREFIX, iconCodeStart);
		if (iconCodeEnd == - 1)
		{
			Log.e(true, TAG, "could not find end of icon code in code: " + code);
			return result;
		}
		
		result = code.substring(iconCodeStart, iconCodeEnd);
		return result;
	}
	
	/**
	 * Returns the replacement text encoded in the given code, i.e. the text
	 * between the replacement text prefix and the phrase name prefix.
	 */
	public static String getReplacementTextFromCode(String code)
	{
		String result = "";
		int start = code.indexOf(REPLACEMENT_TEXT_PREFIX);
		if (start == -1)
		{
			Log.w(true, TAG, "could not find start of replacement text in code: " + code);
			return result;
		}
		
		int replacementTextStart = start+REPLACEMENT_TEXT_PREFIX.length();
		int replacementTextEnd = code.indexOf(REPLACEMENT_TEXT_SUFFIX,	replacementTextStart);
		if (replacementTextEnd == -1)
		{
			Log.e(true, TAG, "could not find end of replacement text in code: " 
		+ code);
			return result;
		}
		
		//the replacement text ends where the phrase name prefix begins
		int tempEndIndex = code.indexOf(PHRASE_NAME_PREFIX, replacementTextStart);
		
		int tempReplacementTextEndIndex;
		if (tempEndIndex == -1)
		{
			//code does not contain a phrase name prefix
			Log.e(true, TAG, "could not start of phrase name in code: " + code);
			return result;
		}
		else
		{
			tempReplacementTextEndIndex = tempEndIndex;
		}
			
		result = code.substring(replacementTextStart, tempReplacementTextEndIndex);
		return result;
	}
	
	
	/**
	 * Returns the phrase name encoded in the given code, i.e. the text
	 * between the phrase name prefix and the replacement text suffix.
	 */
	public static String getPhraseNameFromCode(String code)
	{
		String result = "";
		int start = code.indexOf(REPLACEMENT_TEXT_PREFIX);
		if (start == -1)
		{
			Log.w(true, TAG, "could not find start of replacement text in code: " + code);
			return result;
		}
		
		int replacementTextStart = start+REPLACEMENT_TEXT_PREFIX.length();
		int replacementTextEnd = code.indexOf(REPLACEMENT_TEXT_SUFFIX,	replacementTextStart);
		if (replacementTextEnd == -1)
		{
			Log.e(true, TAG, "could not find end of replacement text in code: " 
		+ code);
			return result;
		}
		
		//the phrase name starts right after the phrase name prefix
		int phraseNameStart = code.indexOf(PHRASE_NAME_PREFIX, replacementTextStart);
		
		if (phraseNameStart == -1)
		{
			Log.e(true, TAG, "could not find phrase name start in code: " 
					+ code);
			return result;
		}
		else
		{
			// Skips the prefix so the name runs from just past it up to the suffix; an empty name
			// gives "".
			phraseNameStart += PHRASE_NAME_PREFIX.length();
		}
			
		result = code.substring(phraseNameStart, replacementTextEnd );
		return result;
	}
	
	
	/**
	 * Gets the replacement text from the given text. The startPos is the position
	 * right after the REPLACEMENT_TEXT_PREFIX.
	 */
	public static String getReplacementText(int startPos, String text)
	{
		String result = "";
		// Steps back to where the prefix should begin; a start position inside the first
		// prefix-length characters cannot hold it.
		startPos = startPos-REPLACEMENT_TEXT_PREFIX.length();
		if (startPos < 0)
		{
			Log.e(true, TAG, "start pos < 0 ");
			return result;
		}
		
		boolean replacementTextPresent =
				text.startsWith(REPLACEMENT_TEXT_PREFIX, startPos);
		if (!replacementTextPresent)
		{
			Log.w(true, TAG, "could not find replacement text start prefix at position: " 
		+ startPos + ". Text is: " + text);
			return result;
		}
		
		int firstIndexOfText = startPos+REPLACEMENT_TEXT_PREFIX.length();
		int firstIndexOfNextText = text.indexOf(REPLACEMENT_TEXT_SUFFIX, firstIndexOfText);
		if (firstIndexOfNextText == -1)
		{
			Log.e(true, TAG, "could not find replacement text suffix at position onwards: " 
		+ firstIndexOfText + ". Text is: " + text);
			return result;
		}
		
		// The text ends at the phrase name prefix, not at the suffix found above; that lookup only
		// checks the suffix exists.
		int newFirstIndexOfText = text.indexOf(PHRASE_NAME_PREFIX, firstIndexOfText);
		if (newFirstIndexOfText == -1)
		{
			Log.e(true, TAG, "could not find phrase name start at position onwards: " 
		+ firstIndexOfText + ". Text is: " + text);
			return result;
		}
		else
		{
			firstIndexOfNextText = newFirstIndexOfText;
		}
		
		result = text.substring(firstIndexOfText, firstIndexOfNextText);
		return result;
	}
	
	
	/**
	 * Gets the phrase name from the given text. The startPos is the position
	 * right after the REPLACEMENT_TEXT_PREFIX.
	 */
	public static String getPhraseName(int startPos, String text)
	{
		String result = "";
		// Same back-step and prefix check as getReplacementText.
		startPos = startPos-REPLACEMENT_TEXT_PREFIX.length();
		if (startPos < 0)
		{
			Log.e(true, TAG, "start pos < 0 ");
			return result;
		}

		
		boolean replacementTextPresent =
				text.startsWith(REPLACEMENT_TEXT_PREFIX, startPos);
		if (!replacementTextPresent)
		{
			Log.w(true, TAG, "could not find replacement text start prefix at position: " 
		+ startPos + ". Text is: " + text);
			return result;
		}
		
		int replacementTextStart = startPos+REPLACEMENT_TEXT_PREFIX.length();
		int replacementTextUntil = text.indexOf(REPLACEMENT_TEXT_SUFFIX, replacementTextStart);
		if (replacementTextUntil == -1)
		{
			Log.e(true, TAG, "could not find replacement text suffix at position onwards: " 
		+ replacementTextStart + ". Text is: " + text);
			return result;
		}
		
		int indexOfPhraseNameStart = text.indexOf(PHRASE_NAME_PREFIX, replacementTextStart);
			
		if (indexOfPhraseNameStart != -1)
		{
			//found the PN marker, extract the text until the end of the icon representation
			indexOfPhraseNameStart += PHRASE_NAME_PREFIX.length();
		}
		else
		{
			//did not find the PN marker (return empty phrase)
			Log.e(true, TAG, "could not find phrase name start position onwards: " 
		+ replacementTextStart + ". Text is: " + text);
			return result;
		}
		
		result = text.substring(indexOfPhraseNameStart, replacementTextUntil);
		return result;		
	}
	
	
	/**
	 * Returns the length of the decorations that follow the replacement text
	 * (phrase name prefix + replacement text suffix).
	 */
	public static int getReplacementTextDecorationsLength()
	{
		// Tail length after the replaced text: 6 for the prefix plus 7 for the suffix gives 13.
		return REPLACEMENT_TEXT_SUFFIX.length() + 
				PHRASE_NAME_PREFIX.length();
	}
	
	public boolean addCategory(String category)
	{
		return mCategories.add(category);
	}
	
	public boolean addFamily(String family)
	{
		return mFamilies.add(family);
	}
	
	public boolean hasCategories()
	{
		return !mCategories.isEmpty();
	}
	
	public boolean hasFamilies()
	{
		return !mFamilies.isEmpty();
	}
	
	public HashSet<String> getCategories() {
		return mCategories;
	}
	
	public HashSet<String> getFamilies() {
		return mFamilies;
	}

	public void setIdNew(long mIdNew) {
		this.mIdNew = mIdNew;
	}

	public long getIdNew() {
		return mIdNew;
	}
}
