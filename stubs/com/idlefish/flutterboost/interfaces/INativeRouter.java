// Stand-in for FlutterBoost 1.x (part of the Flutter host; no registry serves it): the app's router
// that FlutterBoost asks to open a page that Dart requested.
package com.idlefish.flutterboost.interfaces;

import android.content.Context;
import java.util.Map;

public interface INativeRouter {
    void openContainer(Context context, String url, Map<String, Object> urlParams, int requestCode,
            Map<String, Object> exts);
}
