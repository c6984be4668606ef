/*
 * A builder that never takes part: canBuild returns false for every provider name, and buildAssets
 * and cancelPendingRequests do nothing, so the callback is never invoked.
 */
package com.teltevik.data;

import com.teltevik.service.utils.TeltevikAction;

import java.util.List;

public class FourSquareAssetInfoBuilder implements IAssetInfoBuilder {
    private static final String TAG = FourSquareAssetInfoBuilder.class.getSimpleName();


    @Override
    public boolean canBuild(String providerName) {
        return false;
    }

    @Override
    public void buildAssets(String[] assetIds, TeltevikAction<List<ITeltevikAssetInfo>> callback) {

    }

    @Override
    public void cancelPendingRequests() {

    }

    private int maxItemsPerQuery;
}
