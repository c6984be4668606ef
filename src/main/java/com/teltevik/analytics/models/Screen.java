/*
 * Screen payload: BasePayload's common fields plus the screen name and the event properties given
 * with it.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

/**
 * A "screen" payload.
 */
public class Screen extends BasePayload {

    public Screen(String name, EventProperties properties, Calendar timestamp, Context context) {
        super("screen", timestamp, context);
        put("name", name);
        put("properties", properties);
    }
}
