package ProtocolUtils;

import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's handler on the main thread, where every callback is delivered.
 */
public final class MainHandler {
    private static MainHandler instance;
    public final Handler handler = new Handler(Looper.getMainLooper());

    private MainHandler() {
    }

    public static synchronized MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler();
        }
        return instance;
    }
}
