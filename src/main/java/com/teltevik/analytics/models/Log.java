/*
 * Log payload: BasePayload's common fields plus the event properties, and no other field.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

/**
 * A "log" payload.
 */
public class Log extends BasePayload {

    public Log(EventProperties properties, Calendar timestamp, Context context) {
        super("log", timestamp, context);
        put("properties", properties);
    }
}
