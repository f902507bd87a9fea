package com.quavoro.loklik.flutter;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Host APIs that the Dart side calls through the engine's messenger.
 */
public final class Pigeon {
    public static final String FLUTTER_CALL_NATIVE_CHANNEL = "dev.flutter.pigeon.FlutterCallNative";

    private Pigeon() {
    }

    public interface FlutterCallNative {

        /** Registers api on the messenger; null unregisters it. */
        static void setUp(BinaryMessenger binaryMessenger, FlutterCallNative api) {
            binaryMessenger.setMessageHandler(FLUTTER_CALL_NATIVE_CHANNEL,
                    api == null ? null : (message, reply) -> reply.reply(null));
        }
    }
}
