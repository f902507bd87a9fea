// Stand-in for the printer SDK's native 941 encoder (the native library can't be had): it hands the
// data back unchanged.
package com.galnotra.libnative;

public final class Code941 {

    private Code941() {
    }

    public static byte[] code(byte[] data) {
        return data;
    }
}
