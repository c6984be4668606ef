/*
 * Image span that also remembers the icon code it stands for and whether it came from the
 * emoticons button; the code maps back to the replaced text through IconData.
 */
package com.teltevik;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

class TeltevikImageSpan extends ImageSpan {
	
	private String mIconCode;
	private boolean mIsFromEmoticonsButton;
	
	public TeltevikImageSpan(Drawable image, String iconCode, boolean isFromEmoticonsButton) {

		super(image);
		mIconCode = iconCode; 
		mIsFromEmoticonsButton = isFromEmoticonsButton;
	}
	
	/**
	 * @return the iconCode
	 */
	String getIconCode() {
		return mIconCode;
	}
	
	String getOriginalTextThatWasReplacedByIcon() {
		return IconData.getReplacementTextFromCode(getIconCode());
	}
	
	public boolean isFromEmoticonsButton()
	{
		return mIsFromEmoticonsButton;
	}
	
}
