/*
 * Something that writes its own entries into a given JSON object.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonWritable {
    void writeJson(JSONObject json) throws JSONException;
}
