package ProtocolUtils;

import android.util.Log;

/**
 * The SDK's last error code and its error log.
 */
public final class ErrorCodes {
    private static final String TAG = "PrintSDK";
    public static int code = -1;

    private ErrorCodes() {
    }

    public static void log(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void record(String tag, String msg) {
        Log.e(TAG, (tag == null ? "" : tag + ": ") + msg);
    }
}
