// Stand-in for FlutterBoost 1.x (com.idlefish.flutterboost), the Flutter host's page container; no
// registry serves it. It keeps one shared FlutterEngine: started when the app's first activity is
// created (or at once), with the app's generated plugin registrant run on it, and the lifecycle
// listener told of each step. Dart's "openPage" on the "flutter_boost" channel goes to the app's
// INativeRouter. No Dart runs here: the engine is the in-process stand-in.
package com.idlefish.flutterboost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import com.idlefish.flutterboost.interfaces.INativeRouter;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * No call here tears the engine down or fires onEngineDestroy, which FlutterBoost fires when it
 * destroys its engine.
 */
public class FlutterBoost {
    private static final FlutterBoost INSTANCE = new FlutterBoost();
    private Platform platform;
    private FlutterEngine engine;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static FlutterBoost instance() {
        return INSTANCE;
    }

    /** Takes the settings; the engine starts now or with the first activity, as they say. */
    public void init(Platform platform) {
        this.platform = platform;
        this.engine = null;
        platform.application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = new WeakReference<>(activity);
                if (FlutterBoost.this.platform == platform) startEngine();
            }
            @Override public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        if (platform.whenEngineStart == ConfigBuilder.IMMEDIATELY) startEngine();
    }

    /** The shared engine, or null before it started. */
    public FlutterEngine engine() {
        return engine;
    }

    private void startEngine() {
        if (engine != null) return;
        BoostLifecycleListener listener = platform.lifecycleListener;
        if (listener != null) listener.beforeCreateEngine();
        engine = new FlutterEngine(platform.application);
        if (listener != null) listener.onEngineCreated();
        new MethodChannel(engine.getDartExecutor(), "flutter_boost").setMethodCallHandler((call, result) -> {
            // Only openPage is served; FlutterBoost's own handler also takes page calls such as
            // closePage.
            if (!"openPage".equals(call.method)) {
                result.notImplemented();
                return;
            }
            Activity activity = currentActivity.get();
            platform.openContainer(activity != null ? activity : platform.application, call.argument("url"),
                    call.argument("urlParams"), 0, call.argument("exts"));
            // Answers at once with null, where FlutterBoost answers openPage with the opened
            // page's result once that page closes; hence the fixed request code 0 above.
            result.success(null);
        });
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, engine);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the app's GeneratedPluginRegistrant could not run", e);
        }
        if (listener != null) listener.onPluginsRegistered();
    }

    public interface BoostLifecycleListener {
        void beforeCreateEngine();

        void onEngineCreated();

        void onPluginsRegistered();

        void onEngineDestroy();
    }

    public static class ConfigBuilder {
        public static final int IMMEDIATELY = 0;
        public static final int ANY_ACTIVITY_CREATED = 2;
        private final Application application;
        private final INativeRouter router;
        private boolean isDebug;
        private int whenEngineStart = ANY_ACTIVITY_CREATED;
        private FlutterView.RenderMode renderMode = FlutterView.RenderMode.texture;
        private BoostLifecycleListener lifecycleListener;

        public ConfigBuilder(Application application, INativeRouter router) {
            this.application = application;
            this.router = router;
        }

        public ConfigBuilder isDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public ConfigBuilder whenEngineStart(int whenEngineStart) {
            this.whenEngineStart = whenEngineStart;
            return this;
        }

        /**
         * Kept but read nowhere in this stub, where FlutterBoost uses it to choose the
         * FlutterView's render mode.
         */
        public ConfigBuilder renderMode(FlutterView.RenderMode renderMode) {
            this.renderMode = renderMode;
            return this;
        }

        public ConfigBuilder lifecycleListener(BoostLifecycleListener lifecycleListener) {
            this.lifecycleListener = lifecycleListener;
            return this;
        }

        public Platform build() {
            return new Platform(application, router, isDebug, whenEngineStart, renderMode, lifecycleListener);
        }
    }
}
