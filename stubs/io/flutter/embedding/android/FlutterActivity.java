// Stand-in for Flutter's FlutterActivity: the screen that shows a Flutter engine. It hands the results
// of activities it started to the plugins attached to its engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    public void setEngine(FlutterEngine engine) {
        this.engine = engine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (engine != null) engine.getPlugins().onActivityResult(requestCode, resultCode, data);
    }
}
