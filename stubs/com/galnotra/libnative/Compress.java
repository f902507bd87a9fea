// Stand-in for the printer SDK's native raster compressors (the native library can't be had): each
// hands its data back uncompressed.
package com.galnotra.libnative;

public final class Compress {

    private Compress() {
    }

    public static byte[] codeLihu(byte[] data) {
        return data;
    }

    public static byte[] codeESC(byte[] data) {
        return data;
    }

    public static byte[] codeCPCL(byte[] data) {
        return data;
    }

    public static byte[] codeTSPL(byte[] data) {
        return data;
    }
}
