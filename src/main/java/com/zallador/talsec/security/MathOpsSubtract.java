/*
 * Returns left - right - sub + add in wrapping int arithmetic.
 */
package com.zallador.talsec.security;

public final class MathOpsSubtract {
    public static int subtractAndAdd(int left, int right, int sub, int add) {
        return left - right - sub + add;
    }
}
