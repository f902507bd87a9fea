/*
 * Computes base - (shift - value % divisor); with zero shift and base, the plain remainder.
 */
package com.zallador.talsec.security;

public final class IndexOffsetMath {

    public static int offset(int value, int divisor, int shift, int base) {
        return base - (shift - (value % divisor));
    }
}
