/*
 * Keeps the latest message per event code in first-logged order; logging a code again replaces its
 * message in place, and getState returns a copy.
 */
package com.zallador.talsec.security;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventLogger {
    public final KeyRegistry.Keys keys = new KeyRegistry.Keys();
    public final Map<Integer, String> events = new LinkedHashMap<>();

    public KeyRegistry.Keys getKeys() {
        return keys;
    }

    public synchronized void logEvent(Integer code, String message) {
        events.put(code, message);
    }

    public synchronized Map<Integer, String> getState() {
        return new LinkedHashMap<>(events);
    }
}
