/*
 * Saves boolean flags to shared preferences; apply updates memory at once and writes to disk in
 * the background.
 */
package com.zallador.talsec.security;

import android.content.SharedPreferences;

public class PreferenceStore {
    public final SharedPreferences preferences;

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
