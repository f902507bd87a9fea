// Stand-in for Flutter's DartExecutor. There is no Dart VM: it keeps the platform's channel handlers
// and plays the Dart side, sending a call to a channel and receiving what the platform sends.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Map<String, BinaryReply> dartListeners = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message) {
        BinaryReply listener = dartListeners.get(channel);
        if (listener != null) {
            listener.reply(message);
        }
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Dart side: sends a message to the platform; a channel with no handler answers null. */
    public void dartSend(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    /** Dart side: receives what the platform sends on this channel. */
    public void setDartListener(String channel, BinaryReply listener) {
        dartListeners.put(channel, listener);
    }
}
