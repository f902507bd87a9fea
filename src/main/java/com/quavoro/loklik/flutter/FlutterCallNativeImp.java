package com.quavoro.loklik.flutter;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's implementation of the FlutterCallNative host API for one engine.
 */
public class FlutterCallNativeImp implements Pigeon.FlutterCallNative {
    private final FlutterEngine flutterEngine;

    public FlutterCallNativeImp(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }
}
