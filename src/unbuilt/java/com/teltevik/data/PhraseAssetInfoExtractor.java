/*
 * Fetches asset info of one asset type for a phrase. It cancels any earlier request, uses the
 * phrase's builder only to find a reference phrase, clears its state, then starts one build on the
 * reference phrase's own builder. The request id, pending flag and builder persist between calls
 * so that a later extract can cancel the earlier one. Each early exit reports null to the
 * callback.
 */
package com.teltevik.data;

import com.teltevik.AssetType;
import com.teltevik.service.utils.TeltevikAction;

import java.util.LinkedList;
import java.util.List;

public class PhraseAssetInfoExtractor {
    private static final int EMPTY_REQUEST_ID = -1;
    private final AssetType assetType;
    private List<ITeltevikAssetInfo> assetInfoItems;
    private int currentRequestId = EMPTY_REQUEST_ID;
    private boolean requestPending;
    private PhraseAssetInfoBuilderBase phraseAssetInfoBuilder;

    public PhraseAssetInfoExtractor(AssetType assetType) {
        this.assetType = assetType;
    }

    public void extract(Phrase phrase, final TeltevikAction<List<ITeltevikAssetInfo>> callback) {
        // Must run before resetMembers, which clears the builder and id that the cancellation
        // needs.
        if (requestPending) {
            cancelPendingRequest();
        }
        final JsonParser gsonParser = TeltevikPhraseReplacementData.getDataParser();
        PhraseAssetInfoBuilderBase assetInfoBuilder = phrase.getAssetInfoBuilder(assetType);
        if (assetInfoBuilder == null) {
            callback.call(null);
            return;
        }
        final Phrase tempPhrase = assetInfoBuilder.getReferencePhrase(gsonParser, phrase);


        if (tempPhrase == null) {
            callback.call(null);
            return;
        }

        phrase = tempPhrase;

        resetMembers();

        final Phrase finalPhrase = phrase;
        phraseAssetInfoBuilder = phrase.getAssetInfoBuilder(assetType);
        if (phraseAssetInfoBuilder == null || phraseAssetInfoBuilder.isEmpty()) {
            callback.call(null);
            return;
        }

        requestPending = true;
        // The returned id is stored so that cancelPendingRequest can target this request.
        currentRequestId = phraseAssetInfoBuilder.buildAssets(new TeltevikAction<List<ITeltevikAssetInfo>>() {
            @Override
            public void call(List<ITeltevikAssetInfo> items) {
                requestPending = false;
                // Null and empty results both reach the caller as null, never as an empty list.
                if (items == null || items.isEmpty()) {
                    callback.call(null);
                    return;
                }

                assetInfoItems.addAll(items);
                callback.call(assetInfoItems);
            }
        }, finalPhrase);
    }

    private void resetMembers() {
        assetInfoItems = new LinkedList<>();
        requestPending = false;
        currentRequestId = EMPTY_REQUEST_ID;
        phraseAssetInfoBuilder = null;
    }

    private void cancelPendingRequest() {
        // Nothing is cancelled before the first build or after a reset, when the id is -1.
        if (phraseAssetInfoBuilder != null && currentRequestId != EMPTY_REQUEST_ID) {
            phraseAssetInfoBuilder.cancelBuildAssetsRequest(currentRequestId);
        }
    }


}
