/*
 * A detector that can be started, stopped and asked whether it detected something.
 */
package com.zallador.talsec.security;

public interface DetectorLifecycle {
    boolean isDetected();

    void start();

    void stop();
}
