/*
 * Keeps a Context and, on each getSnapshot call, builds a fresh DeviceSnapshot from the device's
 * manufacturer, model and API level.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.os.Build;

public class StateRepository {
    public final Context context;

    public StateRepository(Context context) {
        this.context = context;
    }

    public DeviceSnapshot getSnapshot() {
        return new DeviceSnapshot(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT);
    }
}
