/*
 * A callback interface that declares no methods.
 */
package com.zallador.talsec.security;

public interface EventCallback {
}
