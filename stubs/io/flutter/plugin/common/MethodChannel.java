// Stand-in for Flutter's MethodChannel. A handler's answer goes back to Dart as a Reply.
package io.flutter.plugin.common;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** What Dart receives for a call: kind is "success", "error" or "notImplemented". */
    public static final class Reply {
        public final String kind;
        public final Object value;

        public Reply(String kind, Object value) {
            this.kind = kind;
            this.value = value;
        }

        @Override
        public String toString() {
            return kind + (value == null && !"success".equals(kind) ? "" : " " + value);
        }
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        // An exception from the handler propagates here, while Flutter catches it and answers Dart
        // with an error.
        messenger.setMessageHandler(name, (message, reply) -> handler.onMethodCall((MethodCall) message, new Result() {
            @Override
            public void success(Object result) {
                reply.reply(new Reply("success", result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // This stub drops errorDetails, while Flutter sends them to Dart with the code and
                // message.
                reply.reply(new Reply("error", errorCode + ": " + errorMessage));
            }

            @Override
            public void notImplemented() {
                reply.reply(new Reply("notImplemented", null));
            }
        }));
    }
}
