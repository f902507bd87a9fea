/*
 * Returns offset - value * multiplier + base in wrapping int arithmetic.
 */
package com.zallador.talsec.security;

public final class MathOpsOffset {
    public static int offsetMultiplied(int value, int multiplier, int offset, int base) {
        return offset - value * multiplier + base;
    }
}
