/*
 * Latest result and details of a component; update sets both under one lock.
 */
package com.zallador.talsec.security;

import org.json.JSONObject;

public class ComponentState {
    public DetectionResult result;
    public JSONObject details;

    public synchronized void update(DetectionResult result, JSONObject details) {
        this.result = result;
        this.details = details;
    }
}
