// Stand-in for Flutter's loader: there are no Flutter assets or native library to load here.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
    private boolean initialized;

    public void startInitialization(Context applicationContext) {
        initialized = applicationContext != null;
    }

    public boolean initialized() {
        return initialized;
    }
}
