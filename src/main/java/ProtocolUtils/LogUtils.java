/*
 * Writes debug log lines, using the tag "PrintSDK" when none is given.
 */
package ProtocolUtils;

import android.util.Log;

/**
 * The SDK's debug log.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag == null ? "PrintSDK" : tag, msg);
    }
}
