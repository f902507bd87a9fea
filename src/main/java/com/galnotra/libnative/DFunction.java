/*
 * Declares the native entry point that processes a byte buffer with a type and thread count and
 * passes the result to a listener.
 */
package com.galnotra.libnative;

public class DFunction {


    public interface OnProcessedDataListener {

        void onProcessed(byte[] data);
    }

    public static native void dataprocesser(byte[] data, int dwType, int numThreads,OnProcessedDataListener onProcessedDataListener);
}
