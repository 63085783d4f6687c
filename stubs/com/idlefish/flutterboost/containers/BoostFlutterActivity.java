// Stand-in for FlutterBoost 1.x's BoostFlutterActivity (part of the Flutter host; no registry serves
// it): the screen that shows one Flutter page on FlutterBoost's shared engine. There is no Flutter
// renderer here: the screen shows the page's url, and tells Dart (channel "flutter_boost") which page
// it shows, with its params.
package com.idlefish.flutterboost.containers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import com.idlefish.flutterboost.FlutterBoost;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads no background mode, so a transparent page still gets an opaque window, and it attaches no
 * FlutterView, unlike FlutterBoost's activity, which draws the page on the shared engine.
 */
public class BoostFlutterActivity extends Activity {
    static final String EXTRA_URL = "url";
    static final String EXTRA_PARAMS = "params";
    static final String EXTRA_BACKGROUND_MODE = "background_mode";

    public enum BackgroundMode {
        opaque,
        transparent
    }

    public static NewEngineIntentBuilder withNewEngine() {
        return new NewEngineIntentBuilder(BoostFlutterActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        TextView page = new TextView(this);
        page.setText(url);
        setContentView(page);
        FlutterEngine engine = FlutterBoost.instance().engine();
        if (engine == null) return;
        Map<String, Object> args = new HashMap<>();
        args.put("pageName", url);
        args.put("params", getIntent().getSerializableExtra(EXTRA_PARAMS));
        args.put("uniqueId", url + "_" + System.identityHashCode(this));
        new MethodChannel(engine.getDartExecutor(), "flutter_boost").invokeMethod("didShowPageContainer", args);
    }

    public static class NewEngineIntentBuilder {
        private final Class<? extends BoostFlutterActivity> activityClass;
        private String url = "";
        private Map<String, Object> params = new HashMap<>();
        private BackgroundMode backgroundMode = BackgroundMode.opaque;

        protected NewEngineIntentBuilder(Class<? extends BoostFlutterActivity> activityClass) {
            this.activityClass = activityClass;
        }

        public NewEngineIntentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public NewEngineIntentBuilder params(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        public NewEngineIntentBuilder backgroundMode(BackgroundMode backgroundMode) {
            this.backgroundMode = backgroundMode;
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_PARAMS, params instanceof Serializable ? (Serializable) params : new HashMap<>(params))
                    .putExtra(EXTRA_BACKGROUND_MODE, backgroundMode.name());
        }
    }
}
