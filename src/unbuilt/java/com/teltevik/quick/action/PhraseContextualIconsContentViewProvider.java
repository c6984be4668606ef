/*
 * Tab provider for emoticon icons: each getView call builds a new TeltevikContextualIconsGridView
 * bound to the shared popup creation context, and getAssetType reports AssetType.Emoticons.
 */
package com.teltevik.quick.action;

import android.content.Context;

import com.teltevik.AssetType;

public class PhraseContextualIconsContentViewProvider extends
		PhraseContextualContentViewProvider {

	public PhraseContextualIconsContentViewProvider(ContextualPopupCreationContext popupCreationContext, Context context) {
		super(popupCreationContext, context);
	}

	@Override
	public ITeltevikPopupView getView() {
		TeltevikContextualIconsGridView retView = new TeltevikContextualIconsGridView(this.context);
		retView.setPopupCreationContext(this.popupCreationContext);
		return retView;
	}


	@Override
	public AssetType getAssetType() {
		// Callers that tell tabs apart by asset type see this provider as Emoticons.
		return AssetType.Emoticons;
	}

	
	

}
