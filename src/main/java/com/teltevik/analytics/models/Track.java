/*
 * Track payload: BasePayload's common fields plus the event properties, and no other field.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

/**
 * A "track" payload.
 */
public class Track extends BasePayload {

    public Track(EventProperties properties, Calendar timestamp, Context context) {
        super("track", timestamp, context);
        put("properties", properties);
    }
}
