package com.teltevik.analytics.models;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The payloads sent to the analytics server in one request, with the context they share.
 */
public class Batch extends LinkedHashMap<String, Object> {

    public Batch(List<BasePayload> payloads) {
        put("batch", payloads);
    }

    /**
     * Replaces any earlier batch context. Each payload keeps its own "context" entry.
     */
    public void setContext(Context context) {
        put("context", context);
    }
}
