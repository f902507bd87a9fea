/*
 * A check that reports whether it is available and whether it is active.
 */
package com.zallador.talsec.security;

public interface SecurityCheck {
    boolean isAvailable();

    boolean isActive();
}
