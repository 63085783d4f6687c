// Stand-in for the Flutter engine's BinaryMessenger (the host; no registry serves it). Channels are
// in-process: messages and replies pass as the values that the standard codecs would decode to.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }
}
