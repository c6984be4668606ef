/*
 * Tab provider for animated GIFs: each getView call builds a new
 * TeltevikContextualAnimatedGifGridView, gives it the shared popup creation context and returns
 * it, and getAssetType reports AssetType.AnimatedGif.
 */
package com.teltevik.quick.action;

import android.content.Context;

import com.teltevik.AssetType;

public class PhraseContextualAnimatedGifsContentViewProvider extends
		PhraseContextualContentViewProvider {

	public PhraseContextualAnimatedGifsContentViewProvider(
			ContextualPopupCreationContext popupCreationContext,
			Context context) {
		super(popupCreationContext, context);
	}


	@Override
	public ITeltevikPopupView getView() {
		TeltevikContextualAnimatedGifGridView retView = new TeltevikContextualAnimatedGifGridView(this.context);
		// Every view built here shares this one context object.
		retView.setPopupCreationContext(this.popupCreationContext);
		return retView;
	}



	@Override
	public AssetType getAssetType() {
		return AssetType.AnimatedGif;
	}
}
