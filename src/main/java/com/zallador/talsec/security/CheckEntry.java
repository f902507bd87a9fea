/*
 * Names one check result and writes it as a boolean entry, true when the result is not incomplete.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckEntry implements JsonWritable {
    public final String name;
    public final DetectionResult result;

    public CheckEntry(String name, DetectionResult result) {
        this.name = name;
        this.result = result;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        // A repeated name overwrites the earlier entry.
        json.put(name, !result.isIncomplete());
    }
}
