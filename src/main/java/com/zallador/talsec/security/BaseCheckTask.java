/*
 * Base of a check task that gathers details in a JSON object, results by key in the order first
 * stored, and the keys of incomplete results. report is the usual entry: it stores the result and,
 * when isIncomplete holds, adds its key to failures, which hasPendingReport then reflects.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCheckTask {
    public final CheckContext context;
    public final JSONObject details = new JSONObject();
    public final Map<String, DetectionResult> results = new LinkedHashMap<>();
    public final List<String> failures = new ArrayList<>();

    public BaseCheckTask(CheckContext context) {
        this.context = context;
    }

    public boolean isSupported() {
        return true;
    }

    public void attachContext(Context context) {
    }

    public boolean hasPendingReport() {
        return !failures.isEmpty();
    }

    public final DetectionResult evaluate(Producer producer) {
        long start = System.currentTimeMillis();
        DetectionResult result = producer.produce();
        result.setValue(System.currentTimeMillis() - start);
        return result;
    }

    public final synchronized void putValue(String key, Object value) {
        try {
            details.put(key, value);
        } catch (JSONException ignored) {
            // a null key is left out
        }
    }

    /**
     * Boxing routes the int to the synchronized Object overload, so int values share its lock.
     */
    public final void putValue(String key, int value) {
        putValue(key, (Object) value);
    }

    public final void putDetail(String key, String value) {
        putValue(key, (Object) value);
    }

    public final void putList(String key, List<String> values) {
        try {
            new StringListField(key, values).writeJson(details);
        } catch (JSONException ignored) {
            // a null key is left out
        }
    }

    public final void logDetail(String key, String value) {
        // String.valueOf lets a null value log as "null", since Android's Log rejects a null
        // message.
        Log.d(key, String.valueOf(value));
        putDetail(key, value);
    }

    public final synchronized void putResult(String key, DetectionResult result) {
        results.put(key, result);
    }

    public final synchronized void reportFailure(String key) {
        failures.add(key);
    }

    public final void report(String key, DetectionResult result) {
        putResult(key, result);
        // Reporting the same key twice replaces its stored result but adds the key to failures
        // again if both are incomplete.
        if (result.isIncomplete()) {
            reportFailure(key);
        }
    }
}
