/*
 * Builds the configuration block of a payload's context from the loaded TeltevikPrivateConfig: its
 * version, version name and app id, in insertion order.
 */
package com.teltevik.analytics.info;

import android.content.Context;

import com.teltevik.data.TeltevikPrivateConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration an event was reported under, sent in each payload's context.
 */
public class Config {

    public static String getKey() {
        return "config";
    }

    public static Map<String, Object> get(Context context) {
        // getInstance stays null until forceInit or setNewInstance runs, and then the first put
        // throws.
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("version", config.version);
        info.put("versionName", config.versionName);
        info.put("appId", config.appId);
        return info;
    }
}
