// Stand-in for the printer SDK's native F2 transform (the native library can't be had): it hands the
// data back unchanged.
package com.galnotra.libnative;

public final class F2Function {

    private F2Function() {
    }

    public static byte[] F2Data(byte[] data) {
        return data;
    }
}
