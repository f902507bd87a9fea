/*
 * Returns a * b + c - d in wrapping int arithmetic.
 */
package com.zallador.talsec.security;

public final class MathOpsMultiplyAdd {
    public static int multiplyAdd(int a, int b, int c, int d) {
        return a * b + c - d;
    }
}
