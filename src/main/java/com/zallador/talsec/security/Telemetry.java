/*
 * Collects named boolean results in a map that keeps insertion order; TelemetryKeys holds two key
 * names.
 */
package com.zallador.talsec.security;

import java.util.LinkedHashMap;
import java.util.Map;

public class Telemetry {
    public final Map<String, Boolean> values = new LinkedHashMap<>();

    /**
     * Synchronized so concurrent writers don't clash; a repeated key keeps its first position but
     * takes the new value.
     */
    public synchronized void record(String key, boolean value) {
        values.put(key, value);
    }

    public static class TelemetryKeys {
        public static final String legacySettingKey = "legacySetting";
        public static final String signatureCheckKey = "signatureCheck";
    }
}
