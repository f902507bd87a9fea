/*
 * Records the device's manufacturer, model and SDK level and writes them as one JSON object under
 * those names, which SecurityEvent nests under "device".
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSnapshot {
    public final String manufacturer;
    public final String model;
    public final int sdk;

    public DeviceSnapshot(String manufacturer, String model, int sdk) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.sdk = sdk;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("manufacturer", manufacturer).put("model", model).put("sdk", sdk);
    }
}
