// Stand-in for the Flutter engine's DartExecutor: the in-process messenger between the plugins and
// Dart. There is no Dart VM: the example host and the tests play Dart's part through the methods below
// ("from Dart"), and see what the plugins send to Dart through the DartListener.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Map<String, Object> answers = new HashMap<>();
    private DartListener listener;

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** A plugin sends to Dart: the listener sees it; Dart replies what it was told to answer, else null. */
    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        if (listener != null) listener.onMessage(channel, message);
        if (callback == null) return;
        callback.reply(message instanceof MethodCall ? answers.get(channel + "#" + ((MethodCall) message).method) : null);
    }

    public void setDartListener(DartListener listener) {
        this.listener = listener;
    }

    /** How Dart answers when a plugin later invokes this method (the value is Dart's result). */
    public void answerFromDart(String channel, String method, Object result) {
        answers.put(channel + "#" + method, Collections.singletonList(result));
    }

    /** A MethodChannel call from Dart; the reply envelope arrives in the returned Pending. */
    public Pending invokeFromDart(String channel, String method, Object arguments) {
        return sendFromDart(channel, new MethodCall(method, arguments));
    }

    /** A message from Dart on a channel; with no handler there, Dart gets a null reply. */
    public Pending sendFromDart(String channel, Object message) {
        Pending pending = new Pending();
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) pending.reply(null);
        else handler.onMessage(message, pending);
        return pending;
    }

    public interface DartListener {
        void onMessage(String channel, Object message);
    }

    /** Dart's side of one call: done once the plugin has replied. */
    public static final class Pending implements BinaryReply {
        public volatile boolean done;
        public volatile Object reply;

        @Override
        public void reply(Object reply) {
            this.reply = reply;
            this.done = true;
        }
    }
}
