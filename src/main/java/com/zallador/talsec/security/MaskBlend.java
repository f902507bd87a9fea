/*
 * Computes (value | addend) - outside + inside, so apply(2, 5, 3, 4) gives 9.
 */
package com.zallador.talsec.security;

public final class MaskBlend {
    public static int apply(int outside, int value, int addend, int inside) {
        return (value | addend) - outside + inside;
    }
}
