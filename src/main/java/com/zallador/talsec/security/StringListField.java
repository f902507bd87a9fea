/*
 * Writes a named list of strings into a JSON object as one array. It equals another field of the
 * same class with an equal key and list.
 */
package com.zallador.talsec.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringListField implements JsonWritable {
    public final String key;
    public final List<String> values;

    public StringListField(String key, List<String> values) {
        this.key = key;
        // Null becomes an empty list, so writeJson always writes the key, possibly with an empty
        // array. A non-null list is stored as given, not copied, so later changes by the caller
        // appear in the output.
        if (null == values) {
            this.values = new ArrayList<>();
        } else {
            this.values = values;
        }
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        for (String s : values) {
            array.put(s);
        }
        json.put(key, array);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses exact class comparison, so a subclass instance never equals a plain
        // StringListField.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StringListField that = (StringListField) o;
        return Objects.equals(key, that.key) &&
                Objects.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, keeping the two consistent.
        return Objects.hash(key, values);
    }
}
