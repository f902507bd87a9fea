package com.zallador.talsec.security;

public final class MathOpsMix {
    // a ^ b for a call mix(a | b, 2, a, b).
    public static int mix(int either, int factor, int a, int b) {
        return either * factor - a - b;
    }
}
