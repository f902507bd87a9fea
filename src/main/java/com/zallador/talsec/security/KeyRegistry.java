/*
 * Keys holds the constant "state" key; EventLogger keeps a Keys instance.
 */
package com.zallador.talsec.security;

public class KeyRegistry {
    public static class Keys {
        public static final String stateKey = "state";
    }
}
