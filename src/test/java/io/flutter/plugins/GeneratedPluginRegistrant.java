package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** What Flutter's tool generates for an app: every plugin of the build, added to the engine. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.ixmeto.bugly_flutter_plugin.BuglyFlutterPlugin());
        flutterEngine.getPlugins().add(new com.ixmeto.flutter.hotfix.plugin.XsHotfixPlugin());
    }
}
