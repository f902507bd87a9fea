/*
 * Base of the security events: shared fields plus a toJson that subclasses extend with their own
 * keys. The base object holds the device snapshot under "device" and the prod and token flags;
 * origin is not written.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SecurityEvent {
    public final StateRepository store;
    public final SecuritySettings settings;
    public final DeviceSnapshot snapshot;
    public final String origin;
    public final boolean hasToken;

    public SecurityEvent(StateRepository store, SecuritySettings settings, DeviceSnapshot snapshot, String origin, boolean hasToken) {
        this.store = store;
        this.settings = settings;
        this.snapshot = snapshot;
        this.origin = origin;
        this.hasToken = hasToken;
    }

    public String getOrigin() {
        // Without an origin, falls back to the package name of the store's context.
        return origin != null ? origin : store.context.getPackageName();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("device", snapshot.toJson());
        json.put("prod", settings.isProd);
        json.put("token", hasToken);
        return json;
    }
}
