/*
 * Wraps a HashMap: get returns null for a key never put, and putting a key again replaces its
 * value.
 */
package com.zalrirel.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values carried together in one message.
 */
public class PropertyBag {
    private final Map<String, Object> properties = new HashMap<>();

    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public Object get(String key) {
        return properties.get(key);
    }
}
