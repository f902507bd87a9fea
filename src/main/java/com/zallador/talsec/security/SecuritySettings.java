/*
 * An app key, used for ConfigProvider's Config, and a production flag written as "prod".
 */
package com.zallador.talsec.security;

public class SecuritySettings {
    public final String key;
    public final boolean isProd;

    public SecuritySettings(String key, boolean isProd) {
        this.key = key;
        this.isProd = isProd;
    }
}
