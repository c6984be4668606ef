package com.teltevik;

import android.text.Spanned;

import java.util.Comparator;

/**
 * Orders spans by where they start in the given text.
 */
class SpanStartSorter implements Comparator<Object> {
	private final Spanned mText;

	SpanStartSorter(Spanned text) {
		mText = text;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// A span that is not in the text has start -1, so it sorts first.
		return mText.getSpanStart(lhs) - mText.getSpanStart(rhs);
	}
}
