package com.teltevik.analytics.models;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One analytics message: its type, a request id, the UTC time it happened (now when no timestamp is
 * given) and its context.
 */
public class BasePayload extends LinkedHashMap<String, Object> {

    /** For a payload read back from its serialized form. */
    public BasePayload() {
    }

    /**
     * Every payload gets a new random requestId, so building the same event twice gives two
     * distinct ids.
     */
    protected BasePayload(String type, Calendar timestamp, Context context) {
        put("type", type);
        put("requestId", UUID.randomUUID().toString());
        // A new format per payload, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Always formatted in UTC with milliseconds and a literal Z. A null timestamp means now.
        put("timestamp", format.format((timestamp != null ? timestamp : Calendar.getInstance()).getTime()));
        put("context", context);
    }
}
