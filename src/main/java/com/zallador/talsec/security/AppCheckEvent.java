/*
 * A security event that also carries a set of installed package names, gathered by collectPackages
 * and written by toJson as a "packages" array after the base fields.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCheckEvent extends SecurityEvent {
    public final Set<String> installedPackages;

    public AppCheckEvent(StateRepository store, SecuritySettings settings, DeviceSnapshot snapshot,
            Set<String> installedPackages, String origin, boolean hasToken) {
        super(store, settings, snapshot, origin, hasToken);
        this.installedPackages = installedPackages;
    }

    /**
     * The set drops duplicate names; package visibility rules on newer Android versions can limit
     * what the package manager returns.
     */
    public static Set<String> collectPackages(Context context) {
        Set<String> packages = new HashSet<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // A null set leaves the key out; the array's order follows the set's iteration order.
        if (installedPackages != null) {
            json.put("packages", new JSONArray(installedPackages));
        }
        return json;
    }
}
