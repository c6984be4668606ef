/*
 * Background-colour span whose no-argument form uses the configured word highlight colour.
 */
package com.teltevik;

import android.text.style.BackgroundColorSpan;

import com.teltevik.data.TeltevikPrivateConfig;

public class TeltevikWordMarkerSpan extends BackgroundColorSpan {

	public TeltevikWordMarkerSpan(int color) {
		super(color);
	}

	public TeltevikWordMarkerSpan() {
		this(TeltevikPrivateConfig.getInstance().wordHighlightColor);
	}

}
