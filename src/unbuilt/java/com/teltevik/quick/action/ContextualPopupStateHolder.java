/*
 * Mutable, public record of one popup's tracking state, such as entry and exit methods, screens,
 * open and close times, paging and the current asset type. The no-argument constructor leaves
 * every field at its Java default: null, zero or false.
 */
package com.teltevik.quick.action;

import com.teltevik.AssetType;
import com.teltevik.ITeltevikImageSpan;
import com.teltevik.data.ITeltevikAssetInfo;

import java.util.List;

public class ContextualPopupStateHolder {
	public String entryMethod;
	public String exitMethod;
	public String previousScreen;
	public int contentLines;
	public String nextScreen;
	public List<ITeltevikAssetInfo> popupAssetInfos;
	public long popupClosedTime;
	public long popupOpenStartTime;
	public int pageIndex;
	public int totalPages;
	public AssetType currentAssetType;
	public boolean isInRevealMoreState;
	public ITeltevikImageSpan.IconSelectionOrigin popupOrigin;
	public String phraseName;
	
	public ContextualPopupStateHolder() {}
	
	/**
	 * Shallow copy: popupAssetInfos refers to the same list as the source holder, so changing that
	 * list through either holder affects both.
	 */
	public ContextualPopupStateHolder(ContextualPopupStateHolder holder) {
		this.entryMethod = holder.entryMethod;
		this.exitMethod = holder.exitMethod;
		this.previousScreen = holder.previousScreen;
		this.contentLines = holder.contentLines;
		this.nextScreen = holder.nextScreen;
		this.popupAssetInfos = holder.popupAssetInfos;
		this.popupOpenStartTime = holder.popupOpenStartTime;
		this.popupClosedTime = holder.popupClosedTime;
		this.pageIndex = holder.pageIndex;
		this.totalPages = holder.totalPages;
		this.currentAssetType = holder.currentAssetType;
		this.popupOrigin = holder.popupOrigin;
		this.isInRevealMoreState = holder.isInRevealMoreState;
	}
}
