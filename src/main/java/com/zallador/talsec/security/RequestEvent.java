/*
 * A security event carrying an environment string and two lists of named check outcomes. toJson
 * adds "env" to the base fields and writes each list as an object of name to passed flag, so
 * actions with one complete entry "a" give "actions":{"a":true}.
 */
package com.zallador.talsec.security;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestEvent extends SecurityEvent {
    public final String env;
    public final List<CheckEntry> permissions;
    public final List<CheckEntry> actions;

    public RequestEvent(StateRepository store, SecuritySettings settings, String env, List<CheckEntry> permissions,
            List<CheckEntry> actions, DeviceSnapshot snapshot, String origin, boolean hasToken) {
        super(store, settings, snapshot, origin, hasToken);
        this.env = env;
        this.permissions = permissions;
        this.actions = actions;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson().put("env", env);
        JSONObject permissionJson = new JSONObject();
        // Both lists must be non-null; an empty list gives an empty object.
        for (CheckEntry entry : permissions) {
            entry.writeJson(permissionJson);
        }
        JSONObject actionJson = new JSONObject();
        for (CheckEntry entry : actions) {
            entry.writeJson(actionJson);
        }
        return json.put("permissions", permissionJson).put("actions", actionJson);
    }
}
