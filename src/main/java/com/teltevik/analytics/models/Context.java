package com.teltevik.analytics.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The context sent with a payload or a batch: session, configuration and device information.
 */
public class Context extends LinkedHashMap<String, Object> {

    public Context() {
    }

    /** Copies the entries of json, nested objects included, as plain maps and values. */
    public Context(JSONObject json) throws JSONException {
        putAll(toMap(json));
    }

    /**
     * Nested JSONObjects become maps recursively, at any depth.
     */
    private static LinkedHashMap<String, Object> toMap(JSONObject json) throws JSONException {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            // Values that are not JSONObjects, arrays and JSONObject.NULL included, are copied as
            // they are.
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }
}
