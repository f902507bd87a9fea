package com.zallador.talsec.security;

public final class MathOpsMerge {
    // a | b for a call merge(a, b, 1, ~a | ~b).
    public static int merge(int a, int b, int one, int notBoth) {
        return a + b + notBoth + one;
    }
}
