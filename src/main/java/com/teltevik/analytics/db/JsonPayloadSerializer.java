package com.teltevik.analytics.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.teltevik.analytics.models.BasePayload;

import java.util.Map;

/**
 * JSON with Gson. Whole numbers read back stay whole (a duration of 250 is not sent as 250.0).
 */
public class JsonPayloadSerializer implements IPayloadSerializer {

    /**
     * serializeNulls keeps null fields as keys in the output. With LONG_OR_DOUBLE, 250 reads back
     * as a Long and 2.5 as a Double.
     */
    private final Gson mGson = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    @Override
    public String serialize(Map<String, ?> payload) {
        return mGson.toJson(payload);
    }

    @Override
    public BasePayload deserialize(String text) {
        return mGson.fromJson(text, BasePayload.class);
    }
}
