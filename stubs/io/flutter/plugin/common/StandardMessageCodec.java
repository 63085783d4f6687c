// Stand-in for Flutter's StandardMessageCodec: values pass in-process as this codec decodes them
// (Map as HashMap, List as ArrayList, int as Integer or Long, double as Double).
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
