// Stand-in for Flutter's FlutterView: only its RenderMode, which hosts pass to containers such as
// FlutterBoost's.
package io.flutter.embedding.android;

public class FlutterView {
    public enum RenderMode {
        surface,
        texture,
        image
    }
}
