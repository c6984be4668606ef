package com.teltevik.analytics.models;

import java.util.LinkedHashMap;

/**
 * The properties of one analytics event, in the order they were put.
 */
public class EventProperties extends LinkedHashMap<String, Object> {

    public EventProperties() {
    }

    /**
     * A shallow copy: nested values stay shared with other.
     */
    public EventProperties(EventProperties other) {
        super(other);
    }
}
