package com.teltevik.analytics.models;

import java.util.LinkedHashMap;

/**
 * What is known about an identified user.
 */
public class Traits extends LinkedHashMap<String, Object> {
}
