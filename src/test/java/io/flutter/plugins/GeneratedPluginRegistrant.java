package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** What Flutter's tool generates for an app: every plugin of the build, added to the engine. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.ixmeto.bugly_flutter_plugin.BuglyFlutterPlugin());
        flutterEngine.getPlugins().add(new com.ixmeto.xs_push_plugin.XsPushPlugin());
        flutterEngine.getPlugins().add(new com.ixmeto.payment.xs_payment_plugin.XsPaymentPlugin());
        flutterEngine.getPlugins().add(new com.ixmeto.offline.web_container.WebContainerPlugin());
        flutterEngine.getPlugins().add(new com.ixmeto.mapview.hanzo_mapview.HanzoMapviewPlugin());
        flutterEngine.getPlugins().add(new com.ixmeto.flutter.hotfix.plugin.XsHotfixPlugin());
    }
}
