/*
 * Supplies the two contexts attached to events: metadata common to events, and per-event data
 * built from an event's properties and timestamp.
 */
package com.teltevik.analytics;

import com.teltevik.analytics.models.Context;
import com.teltevik.analytics.models.EventProperties;

import java.util.Calendar;

public interface DynamicPropertiesEvaluator {
    Context getEventMetaDataProperties();
    Context getEventDataProperties(EventProperties props, Calendar timestamp);
}
