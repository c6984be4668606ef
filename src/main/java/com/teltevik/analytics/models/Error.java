/*
 * Error payload: BasePayload's common fields plus the verbosity it was reported at and its event
 * properties.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

/**
 * A "error" payload.
 */
public class Error extends BasePayload {

    public Error(String verbosity, EventProperties properties, Calendar timestamp, Context context) {
        super("error", timestamp, context);
        put("verbosity", verbosity);
        put("properties", properties);
    }
}
