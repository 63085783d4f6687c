// Stand-in for Flutter's MessageCodec: a type only, as values pass in-process (see BinaryMessenger).
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
