/*
 * Identify payload: BasePayload's common fields plus the user id and the traits known about that
 * user.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

/**
 * A "identify" payload.
 */
public class Identify extends BasePayload {

    public Identify(String userId, Traits traits, Calendar timestamp, Context context) {
        super("identify", timestamp, context);
        put("userId", userId);
        put("traits", traits);
    }
}
