/*
 * IEvent whose three final public fields bundle the popup's creation context, the selected grid
 * item info and the chosen asset; the constructor stores each reference as given, with no null
 * checks.
 */
package com.teltevik.quick.action;

import com.teltevik.data.ITeltevikAssetInfo;

public class ContextualItemSelectedByUserEvent implements IEvent{

	public final ContextualPopupCreationContext popupCreationContext;
	public final SelectedGridItemInfo selectedGridItemInfo;
	public final ITeltevikAssetInfo assetInfo;
	
	public ContextualItemSelectedByUserEvent(ContextualPopupCreationContext popupCreationContext, SelectedGridItemInfo selectedGridItemInfo, ITeltevikAssetInfo assetInfo) {
		this.popupCreationContext = popupCreationContext;
		this.selectedGridItemInfo = selectedGridItemInfo;
		this.assetInfo = assetInfo;
	}
}
