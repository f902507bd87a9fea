// Stand-in for Flutter's EventChannel: Dart's "listen" and "cancel" calls reach the stream handler,
// and each event is sent to Dart on the channel.
package io.flutter.plugin.common;

public class EventChannel {

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        EventSink sink = new EventSink() {
            @Override
            public void success(Object event) {
                messenger.send(name, event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // This stub drops errorDetails, while Flutter sends them to Dart with the code and
                // message.
                messenger.send(name, new MethodChannel.Reply("error", errorCode + ": " + errorMessage));
            }

            @Override
            public void endOfStream() {
                messenger.send(name, null);
            }
        };
        // Unlike Flutter, a second listen doesn't cancel the first, and a cancel without an active
        // stream still succeeds.
        new MethodChannel(messenger, name).setMethodCallHandler((call, result) -> {
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, sink);
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }
}
