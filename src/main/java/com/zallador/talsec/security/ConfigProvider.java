/*
 * Builds a Config from the settings' key on the first getConfig and anew on each refresh, both
 * under the provider's lock. Since the key is final, every Config built holds the same key.
 */
package com.zallador.talsec.security;

public class ConfigProvider implements FlagConfig.FlagHandler {
    public final SecuritySettings settings;
    public Config config;

    public ConfigProvider(SecuritySettings settings) {
        this.settings = settings;
    }

    public synchronized Config getConfig() {
        if (config == null) {
            refresh();
        }
        return config;
    }

    @Override
    public synchronized void refresh() {
        config = new Config(settings.key);
    }

    public static class Config {
        public final String key;

        public Config(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
