/*
 * Holds FlagHandler, whose refresh ConfigProvider implements to rebuild its config.
 */
package com.zallador.talsec.security;

public class FlagConfig {
    public interface FlagHandler {
        void refresh();
    }
}
