// Stand-in for Flutter's FlutterEngine (the host): a DartExecutor for channels, the platform views, and
// the plugin registry that an app's generated plugin registrant fills.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Flutter's engine, which loads its native library and starts the Dart runtime when built,
 * this one only keeps the application context and plain Java parts.
 */
public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final Plugins plugins = new Plugins();

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    /** The engine's plugins, and the Activity they are attached to. */
    public final class Plugins {
        private final List<FlutterPlugin> list = new ArrayList<>();
        private ActivityPluginBinding activityBinding;

        /**
         * Flutter's registry skips a plugin whose class is already registered and logs a warning;
         * this add keeps and attaches a second instance.
         */
        public void add(FlutterPlugin plugin) {
            list.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, FlutterEngine.this));
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public void attachToActivity(Activity activity) {
            detachFromActivity();
            activityBinding = new ActivityPluginBinding(activity);
            if (activity instanceof FlutterActivity) ((FlutterActivity) activity).setEngine(FlutterEngine.this);
            for (FlutterPlugin plugin : list) {
                if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public void detachFromActivity() {
            if (activityBinding == null) return;
            for (FlutterPlugin plugin : list) {
                if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            }
            activityBinding = null;
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return activityBinding != null && activityBinding.onActivityResult(requestCode, resultCode, data);
        }
    }
}
