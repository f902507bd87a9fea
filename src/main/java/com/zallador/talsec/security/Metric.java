/*
 * Counts recordings per metric type and keeps every recorded value in one list shared by all
 * types, which toJson writes as counts keyed by type name plus a "values" array.
 */
package com.zallador.talsec.security;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Metric {
    public enum MetricType { COUNT, DURATION }

    public final Map<MetricType, Integer> counts = new EnumMap<>(MetricType.class);
    public final List<Long> values = new ArrayList<>();

    public Metric(MetricType type, Long value) {
        if (value != null) {
            recordValue(type, value);
        } else {
            record(type);
        }
    }

    public void record(MetricType type) {
        counts.merge(type, 1, Integer::sum);
    }

    public void recordValue(MetricType type, long value) {
        record(type);
        values.add(value);
    }

    /**
     * For new Metric(DURATION, 12L) then recordValue(DURATION, 8), the result is
     * {"DURATION":2,"values":[12,8]}; with no values there is no "values" key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<MetricType, Integer> entry : counts.entrySet()) {
            json.put(entry.getKey().name(), entry.getValue());
        }
        if (!values.isEmpty()) {
            json.put("values", new JSONArray(values));
        }
        return json;
    }
}
