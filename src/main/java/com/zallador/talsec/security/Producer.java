/*
 * Supplies the result that evaluate times and stamps.
 */
package com.zallador.talsec.security;

public interface Producer {
    DetectionResult produce();
}
