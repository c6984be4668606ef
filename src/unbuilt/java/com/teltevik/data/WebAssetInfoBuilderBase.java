/*
 * Turns resource ids into asset info by sending one JSON GET per id through Volley, tagged with
 * the builder name, and parsing each reply with subclass hooks. Ids that start with the configured
 * search-term prefix are searched by term and may add several items; the others are looked up by
 * id and add at most one. Replies append to one shared list and bump a counter, and the callback
 * receives the list once the counter reaches the number of ids. Subclasses supply the two URL
 * builders and the two parsers.
 */
package com.teltevik.data;

import android.support.annotation.NonNull;

import com.teltevik.Log;
import com.teltevik.service.utils.TeltevikAction;
import com.teltevik.volley.Response;
import com.teltevik.volley.VolleyError;
import com.teltevik.volley.toolbox.JsonObjectRequest;
import com.teltevik.volley.toolbox.Volley;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public abstract class WebAssetInfoBuilderBase implements IAssetInfoBuilder {
    private final String builderName;
    private List<ITeltevikAssetInfo> assetInfoItems;
    private int numberOfRequestToPerform;
    private int numberOfRequestDone;
    private TeltevikAction<List<ITeltevikAssetInfo>> callback;
    protected WebAssetInfoBuilderBase(String builderName) {

        this.builderName = builderName;
    }

    @Override
    public boolean canBuild(String providerName) {
        // Matching ignores case, so a provider name in any casing selects this builder.
        return builderName.equalsIgnoreCase(providerName);
    }

    @Override
    public void buildAssets(final String[] resourcesIds, TeltevikAction<List<ITeltevikAssetInfo>> callback) {
        try {
            // Stored in the field that signalRequestCompleted reads when replies arrive.
            this.callback = callback;
            if (callback == null) {
                return;
            }

            if (resourcesIds == null || resourcesIds.length == 0) {
                callback.call(null);
                return;
            }

            assetInfoItems = new LinkedList<>();
            // Expected and finished counts reset for each batch; e.g. with three ids, where one
            // URL fails to build and two replies arrive, the finished count reaches 3 and the
            // callback fires once.
            numberOfRequestToPerform = resourcesIds.length;
            numberOfRequestDone = 0;

            for (final String resource : resourcesIds) {
                if (resource.startsWith(TeltevikPrivateConfig.getInstance().providerSearchTermPrefix)) {
                    performSearchRequest(resource, false);
                } else {

                    performSearchRequest(resource, true);
                }
            }
        }  catch (Throwable ex) {
            Log.e(true, builderName, "Caught Exception while building", ex);
        }
    }

    @Override
    public void cancelPendingRequests() {
        Volley.cancelPendingRequests(builderName);
    }

    private void performSearchRequest(final String resource, final boolean searchedById) {
        String requestUrl;
        try {
            if (searchedById) {
                requestUrl = getSearchUrlByResourceId(resource);
            } else {
                requestUrl = getSearchUrlBySearchTerm(resource);
            }
        } catch (Exception ex) {
            Log.e(true, builderName, "Unable to construct search request url for resource:" + resource, ex);
            // A URL that cannot be built still counts as finished, so the batch can complete.
            signalRequestCompleted();
            return;
        }

        final String requestUrlCopy = requestUrl;
        try {
            // method 0 is GET
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (0, requestUrl, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            processResponse(response, searchedById);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(true, builderName, "Search failed for the following url:" + requestUrlCopy, error);
                            // A failed request also counts as finished; its items are simply
                            // absent from the list.
                            signalRequestCompleted();
                        }
                    });

            Volley.addToRequestQueue(jsObjRequest, builderName);
        } catch (Exception ex) {
            // If the request cannot be created or queued, null goes to the callback at once and
            // the counter is not advanced.
            Log.e(true, builderName, "Exception thrown while trying to search Giphy api using the following url:" + requestUrl, ex);
            callback.call(null);
            return;
        }
    }

    /**
     * Synchronized so that the append and counter increment of one reply do not interleave with
     * another reply's.
     */
    private synchronized void processResponse(JSONObject response, boolean searchedById) {
        if (response != null) {
            if (searchedById) {
                ITeltevikAssetInfo pair = parseResourceIdSearchResponse(response);
                if (pair != null) {
                    assetInfoItems.add(pair);
                }

            } else {
                List<ITeltevikAssetInfo> curAssetInfoItems = parseTermSearchResponse(response);
                if (curAssetInfoItems != null && curAssetInfoItems.size() > 0) {
                    assetInfoItems.addAll(curAssetInfoItems);
                }
            }
        }
        signalRequestCompleted();
    }

    private void signalRequestCompleted() {
        numberOfRequestDone++;
        // Equality fires the callback exactly once per batch, with whatever items were gathered,
        // possibly an empty list.
        if ((numberOfRequestDone == numberOfRequestToPerform) && (callback != null)) {
            callback.call(assetInfoItems);
        }
    }


    /**
     * May return null, in which case nothing is added.
     */
    protected abstract ITeltevikAssetInfo parseResourceIdSearchResponse(@NonNull JSONObject response);


    protected abstract List<ITeltevikAssetInfo> parseTermSearchResponse(@NonNull JSONObject response);



    protected abstract String getSearchUrlByResourceId(String giphyImageId);

    protected abstract String getSearchUrlBySearchTerm(String searchTerm);


}
