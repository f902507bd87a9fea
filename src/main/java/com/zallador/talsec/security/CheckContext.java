/*
 * Lets a task ask whether its check context is ready.
 */
package com.zallador.talsec.security;

public interface CheckContext {
    boolean isReady();
}
