// Stand-in for FlutterBoost 1.x (part of the Flutter host; no registry serves it): the settings that
// ConfigBuilder gives FlutterBoost.init.
package com.idlefish.flutterboost;

import android.app.Application;
import android.content.Context;
import com.idlefish.flutterboost.interfaces.INativeRouter;
import io.flutter.embedding.android.FlutterView;
import java.util.Map;

/**
 * A plain holder of the built settings; FlutterBoost's Platform is abstract and exposes them
 * through methods such as getApplication and isDebug.
 */
public class Platform {
    final Application application;
    final INativeRouter router;
    final boolean isDebug;
    final int whenEngineStart;
    final FlutterView.RenderMode renderMode;
    final FlutterBoost.BoostLifecycleListener lifecycleListener;

    Platform(Application application, INativeRouter router, boolean isDebug, int whenEngineStart,
            FlutterView.RenderMode renderMode, FlutterBoost.BoostLifecycleListener lifecycleListener) {
        this.application = application;
        this.router = router;
        this.isDebug = isDebug;
        this.whenEngineStart = whenEngineStart;
        this.renderMode = renderMode;
        this.lifecycleListener = lifecycleListener;
    }

    public void openContainer(Context context, String url, Map<String, Object> urlParams, int requestCode,
            Map<String, Object> exts) {
        router.openContainer(context, url, urlParams, requestCode, exts);
    }
}
