/*
 * Contract for a popup asset view: initialization with an optional line limit, selection and
 * reveal notifications, and queries for shown versus available assets and the column count.
 */
package com.teltevik.quick.action;

import com.teltevik.data.ITeltevikAssetInfo;

import java.util.List;

public interface ITeltevikPopupView {

	void initialize();
	
	void initialize(int maxLines);
	
	void notifyNotSelected();
	
	void notifySelected();
	
	void notifyRevealMore();
	
	void notifyRevealLess();
	
	List<ITeltevikAssetInfo> getCurrentlyPresentedAssets() ;
	
	List<ITeltevikAssetInfo> getAvailableAssets();
	
	int getColumnCount();
	
}
