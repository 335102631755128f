package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 SDK (not served by any registry here): builds the map of
 * an event or exception hit, which Tracker then drops.
 */
public class MapBuilder {

    private final Map<String, String> params = new HashMap<String, String>();

    public static MapBuilder createException(String description, Boolean fatal) {
        MapBuilder builder = new MapBuilder();
        builder.params.put("description", description);
        builder.params.put("fatal", String.valueOf(fatal));
        return builder;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.params.put("category", category);
        builder.params.put("action", action);
        builder.params.put("label", label);
        builder.params.put("value", String.valueOf(value));
        return builder;
    }

    public Map<String, String> build() {
        return params;
    }
}
