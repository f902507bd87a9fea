/*
 * Keeps one Metric per string key, creating it on first use and updating it afterwards. It can
 * serialize all metrics into one JSON object keyed the same way. Recording and serialization both
 * synchronize on the registry instance.
 */
package com.zallador.talsec.security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsRegistry {

    public final Map<String, Metric> metrics = new HashMap<>(10);

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject metricsJson = new JSONObject();

        for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
            metricsJson.put(entry.getKey(), entry.getValue().toJson());
        }

        return metricsJson;
    }

    /**
     * A null value records only the type, and a non-null value records the type with the number.
     * This method takes no lock itself; in this class it is called only from recordMetric, which
     * holds the lock.
     */
    public final void applyMetric(Metric metric, Metric.MetricType type, Long value) {
        if (null != value) {
            metric.recordValue(type, value);
        } else {
            metric.record(type);
        }
    }


    public synchronized void recordMetric(String key, Metric.MetricType type, Long value) {
        Metric metric = metrics.get(key);
        if (null != metric) {
            applyMetric(metric, type, value);
            return;
        }

        // The first record for a key goes into the Metric constructor instead of applyMetric, and
        // the value may be null.
        final Metric newMetric = new Metric(type, value);
        metrics.put(key, newMetric);
    }
}
