package com.galnotra.base.utils;

import android.app.Application;
import android.content.Context;

import com.galnotra.libnative.NativeManage;

/**
 * The SDK's entry point: keeps the application and stores the SDK app key.
 */
public class SDKUtils {
    private static Application application;

    public static void init(Application app, String appKey) {
        application = app;
        NativeManage.init(appKey);
    }

    public static Context getContext() {
        return application;
    }
}
