/*
 * Holds a component's name, passed to each check at construction.
 */
package com.zallador.talsec.security;

public class ComponentConfig {
    public final String name;

    public ComponentConfig(String name) {
        this.name = name;
    }
}
