/*
 * Adds one TagPrintPlugin instance to the engine's plugin registry. Any exception from that is
 * logged under TAG with the exception instead of propagating, so engine setup carries on without
 * the plug-in.
 */
package io.flutter.plugins;

import android.util.Log;

import com.example.tag_print_plugin.TagPrintPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plug-ins with an engine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new TagPrintPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin tag_print_plugin, com.example.tag_print_plugin.TagPrintPlugin", e);
        }
    }
}
