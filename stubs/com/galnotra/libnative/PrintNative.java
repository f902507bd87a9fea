// Stand-in for the printer SDK's native data transforms (the native library can't be had): each
// hands its data back unchanged.
package com.galnotra.libnative;

public final class PrintNative {

    private PrintNative() {
    }

    public static byte[] a(byte[] data) {
        return data;
    }

    public static byte[] analysisData(byte[] data) {
        return data;
    }

    public static byte[] b(byte[] data) {
        return data;
    }
}
