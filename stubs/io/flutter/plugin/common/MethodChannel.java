// Stand-in for Flutter's MethodChannel over the in-process BinaryMessenger. A reply travels as the
// standard method codec's envelope: [result] for success, [code, message, details] for an error,
// null for a method that is not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        // A RuntimeException thrown by the handler propagates to the sender here, where Flutter's
        // channel catches it and replies with an error envelope.
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            final boolean[] done = {false};
            handler.onMethodCall((MethodCall) message, new Result() {
                private void submit(Object envelope) {
                    if (done[0]) throw new IllegalStateException("Reply already submitted");
                    done[0] = true;
                    reply.reply(envelope);
                }

                @Override public void success(Object result) { submit(Collections.singletonList(result)); }

                @Override public void error(String code, String msg, Object details) {
                    submit(Arrays.asList(code, msg, details));
                }

                @Override public void notImplemented() { submit(null); }
            });
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, final Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
            List<?> envelope = (List<?>) reply;
            if (envelope == null) callback.notImplemented();
            else if (envelope.size() == 1) callback.success(envelope.get(0));
            else callback.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
