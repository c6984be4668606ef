/*
 * Timing payload: BasePayload's common fields plus the duration, kept as a long, and the event
 * properties.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

/**
 * A "timing" payload.
 */
public class Timing extends BasePayload {

    public Timing(long duration, EventProperties properties, Calendar timestamp, Context context) {
        super("timing", timestamp, context);
        put("duration", duration);
        put("properties", properties);
    }
}
