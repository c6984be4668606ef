package com.teltevik.analytics.db;

import com.teltevik.analytics.models.BasePayload;

import java.util.Map;

/**
 * Turns payloads (and batches) into the text kept in the database and sent, and back.
 */
public interface IPayloadSerializer {

    String serialize(Map<String, ?> payload);

    /**
     * Reads back what serialize wrote.
     */
    BasePayload deserialize(String text);
}
