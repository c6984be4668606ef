/*
 * Supplies a Context of global properties to attach to analytics payloads.
 */
package com.teltevik.analytics;

import com.teltevik.analytics.models.Context;

public interface DynamicPropertiesEvaluator {
    Context getGlobalDynamicProperties();
}
