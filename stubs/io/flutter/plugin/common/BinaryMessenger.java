// Stand-in for Flutter's engine messaging (Flutter's Android embedding is not served here).
// Messages travel as Java objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Platform side: answers the messages that Dart sends on this channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Platform side: sends a message to Dart on this channel. */
    void send(String channel, Object message);
}
