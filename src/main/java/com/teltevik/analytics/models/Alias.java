/*
 * Alias payload: BasePayload's common fields plus the from and to ids it links.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

/**
 * A "alias" payload.
 */
public class Alias extends BasePayload {

    public Alias(String from, String to, Calendar timestamp, Context context) {
        super("alias", timestamp, context);
        put("from", from);
        put("to", to);
    }
}
