/*
 * Holds signature and package name arrays; the getters return the very arrays given, without
 * copying, so changes show through.
 */
package com.zallador.talsec.security;

public class AllowedList {
    public final String[] signatures;
    public final String[] packages;

    public AllowedList(String[] signatures, String[] packages) {
        this.signatures = signatures;
        this.packages = packages;
    }

    public String[] getSignatures() {
        return signatures;
    }

    public String[] getPackages() {
        return packages;
    }
}
