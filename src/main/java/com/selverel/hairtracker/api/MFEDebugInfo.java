package com.selverel.hairtracker.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values collected while a frame is drawn: simple ones for a summary, detailed ones for a
 * full report.
 */
public class MFEDebugInfo {
    private final String name;
    private final Map<String, Object> simple = new LinkedHashMap<>();
    private final Map<String, Object> detailed = new LinkedHashMap<>();

    public MFEDebugInfo(String name) {
        this.name = name;
    }

    public void addSimpleDebugInfo(String key, Object value) {
        simple.put(key, value);
    }

    public void addDetailedDebugInfo(String key, Object value) {
        detailed.put(key, value);
    }

    @Override
    public String toString() {
        return name + " " + simple + " " + detailed;
    }
}
