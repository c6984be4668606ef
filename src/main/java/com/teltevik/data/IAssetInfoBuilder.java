/*
 * Contract for a builder, picked by provider name, that delivers asset info for ids through a
 * callback.
 */
package com.teltevik.data;

import com.teltevik.service.utils.TeltevikAction;

import java.util.List;

public interface IAssetInfoBuilder {
    public boolean canBuild(String providerName);

    public void buildAssets(String[] assetIds, TeltevikAction<List<ITeltevikAssetInfo>> callback);

    public void cancelPendingRequests();
}
