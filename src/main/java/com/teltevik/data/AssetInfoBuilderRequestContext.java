/*
 * Holds the state of one request that goes out to a set of asset info builders: the number of
 * builders, a count of builder callbacks, the collected items and the callback that gets the final
 * list.
 */
package com.teltevik.data;

import com.teltevik.service.utils.TeltevikAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AssetInfoBuilderRequestContext{
	public int numCallbacksFromBuilders = 0;
	public int numBuilders;
	public ArrayList<ITeltevikAssetInfo> assetInfoItems;
	public Set<IAssetInfoBuilder> builders;
	public TeltevikAction<List<ITeltevikAssetInfo>> callback;


	public AssetInfoBuilderRequestContext(
			Set<IAssetInfoBuilder> builders,
			TeltevikAction<List<ITeltevikAssetInfo>> callback){

		this.builders = builders;
		this.callback = callback;
		numBuilders = builders.size();

		assetInfoItems = new ArrayList<ITeltevikAssetInfo>();
	}
}
